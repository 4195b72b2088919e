/*
 * Handles /re by finding the running game that the sender plays in this chat. If there is none, it
 * replies NOT_IN_ANY_GAME; otherwise it asks the game model to re-issue its next step.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class ReGame extends BaseGomokuHandler implements GomokuHandler {

    @Override
    public void execute(Update update) {

        Message message = update.getMessage();

        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        User user = message.getFrom();
        Long userId = user.getId();

        GomokuGameModel gameModel = gomokuGameService.queryRunningByPlayerUserId(userId, chatId);

        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(getLang(chatId)),
                    chatId.toString(), messageId));

            return;
        }

        // A game still in its start phase uses reNextOnStart, and the early return keeps reNext
        // from also running for it.
        if (gameModel.getExtraInfo().isOnStart()) {
            gameModel.reNextOnStart(messageSender);

            return;
        }

        gameModel.reNext(messageSender);
    }

    @Override
    public String cmd() {
        return "/re";
    }
}
