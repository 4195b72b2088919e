/*
 * Handles the hint command for a player in a running game. It calls hint() on that game and
 * replies with the enable or disable confirmation, chosen by the returned flag and passing the
 * command's message id.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * /hint_hb
 */
@Component("hintGame_reversi")
public class HintGame extends BaseReversiHandler implements ReversiHandler {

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
        // A sender with no running game in this chat is told they are not in any game, and hint()
        // is never called.
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }

        // A true result selects the enable text below; false selects the disable text.
        boolean hintOn = gameModel.hint();

        messageSender.send(messageSender.buildSend(hintOn ? LanCode.TIP_ENABLE_SUCCESS.stringify(lang) : LanCode.TIP_DISABLE_SUCCESS.stringify(lang), chatId.toString(), messageId));

    }

    @Override
    public String cmd() {
        return "/hint_hb";
    }

}
