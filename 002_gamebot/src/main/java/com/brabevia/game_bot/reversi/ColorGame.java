/*
 * Handles the /color_hb command. It finds the sender's running game in this chat and asks it to
 * switch colors. It replies with a not-in-game notice when there is no game and with a success
 * notice only when switchColor returns true; a false result sends no reply.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("colorGame_reversi")
public class ColorGame extends BaseReversiHandler implements ReversiHandler {
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);

        User user = message.getFrom();
        Long userId = user.getId();
        ReversiGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME
                    .stringify(lang), chatId.toString(), messageId));
            return;
        }
        if (gameModel.switchColor()) {
            messageSender.send(messageSender.buildSend(LanCode.COLOR_CHANGE_SUCCESS
                    .stringify(lang), chatId.toString(), messageId));
        }
    }

    @Override
    public String cmd() {
        return "/color_hb";
    }
}
