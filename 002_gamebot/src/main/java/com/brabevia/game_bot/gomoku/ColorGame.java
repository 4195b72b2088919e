/*
 * Handles /color by finding the sender's running game in this chat and asking it to switch
 * colours. A user with no running game is told so, replying to their message.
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
public class ColorGame extends BaseGomokuHandler implements GomokuHandler {


    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        Locale lang = getLang(chatId);

        GomokuGameModel gameModel = gomokuGameService.queryRunningByPlayerUserId(userId, chatId);
        if(gameModel==null){
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }
        // The confirmation is sent only when switchColor returns true; otherwise the command gets
        // no reply.
        if(gameModel.switchColor()){
            messageSender.send(messageSender.buildSend(LanCode.COLOR_CHANGE_SUCCESS.stringify(lang), chatId.toString(), messageId));
        }
    }

    @Override
    public String cmd() {
        return "/color";
    }
}
