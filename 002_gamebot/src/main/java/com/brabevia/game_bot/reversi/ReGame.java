/*
 * Handles the reversi re command. It looks up the game the sender is playing in this chat and,
 * when one is running, hands control to that game model's reNext with the shared sender. Otherwise
 * it replies to the command with a localized not-in-any-game notice.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("reGame_reversi")
public class ReGame extends BaseReversiHandler implements ReversiHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        ReversiGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        // Returning here keeps reNext from being called on a missing game.
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }
        gameModel.reNext(messageSender);
    }

    @Override
    public String cmd() {
        return "/re_hb";
    }
}
