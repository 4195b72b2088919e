/*
 * Handles /show_number for the sender's running game in this chat. If the sender has no such game,
 * it replies NOT_IN_ANY_GAME. Otherwise it calls showNumber on the game and replies with one of
 * two board-number messages.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class ShowNumGame extends BaseGomokuHandler implements GomokuHandler {


    @Override
    public void execute(Update update) {

        Message message = update.getMessage();


        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);

        User user = message.getFrom();
        Long userId = user.getId();

        GomokuGameModel gameModel = gomokuGameService.queryRunningByPlayerUserId(userId, chatId);


        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));

            return;
        }

        String text;

        // The flag returned by showNumber picks the message: true sends BOARD_NUMBER_ON and false
        // sends BOARD_NUMBER_OFF.
        if (gameModel.showNumber()) {
            text = LanCode.BOARD_NUMBER_ON.stringify(lang);
        } else {
            text = LanCode.BOARD_NUMBER_OFF.stringify(lang);
        }

        messageSender.send(messageSender.buildSend(text, chatId.toString(), messageId));
    }

    @Override
    public String cmd() {
        return "/show_number";
    }
}
