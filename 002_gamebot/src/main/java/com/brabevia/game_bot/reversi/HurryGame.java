/*
 * Lets a player in a running game nudge the opponent. It finds the sender's running game in this
 * chat, looks up the other player through getCounterPart, and posts a message mentioning them.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * /hurry_hb
 */
@Component("hurryGame_reversi")
public class HurryGame extends BaseReversiHandler implements ReversiHandler {


    @Override
    public void execute(Update update) {

        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = this.getLang(chatId);

        User user = message.getFrom();
        Long userId = user.getId();

        // 是否有正在游戏
        ReversiGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        // Without a running game there is no opponent to nudge, so the sender is told they are not
        // in any game.
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }

        UserModel counterPart = gameModel.getCounterPart(userId);

        // Unlike the error reply above, this message is built without the command's message id,
        // and it names the opponent through getAtUserName.
        messageSender.send(messageSender.buildSend(LanCode.HURRY_UP.stringify(lang, counterPart.getAtUserName()), chatId.toString()));
    }


    @Override
    public String cmd() {
        return "/hurry_hb";
    }

}
