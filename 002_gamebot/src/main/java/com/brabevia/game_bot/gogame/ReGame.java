/*
 * Passes the sender's request to the running game they play in this chat. If no game is found, the
 * user is told so; otherwise the game's reNext does the work using the shared message sender.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoGameModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("reGame_Go")
public class ReGame extends BaseGoHandler implements GoHandler {

    private static final Logger log = LoggerFactory.getLogger(ReGame.class);

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        GoGameModel gameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }

        // Any exception from reNext is logged and then rethrown wrapped in a RuntimeException, so
        // the caller still sees the failure.
        try {
            gameModel.reNext(messageSender);
        } catch (Exception e) {
            log.error("error while reNext", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String cmd() {
        return "/re_go";
    }
}
