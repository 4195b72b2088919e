/*
 * Lets a player nudge the opponent in their running game with a message that mentions them. A user
 * with no running game in the chat gets a refusal instead.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class HurryGame extends BaseGomokuHandler implements GomokuHandler {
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
        // The nudge uses the buildSend overload without the triggering message id. It names the
        // opponent through getAtUserName.
        UserModel counterPart = gameModel.getCounterPart(userId);
        messageSender.send(messageSender.buildSend(LanCode.HURRY_UP.stringify(lang, counterPart.getAtUserName()), chatId.toString()));
    }

    @Override
    public String cmd() {
        return "/hurry";
    }
}
