/*
 * Recognizes a bare board coordinate as a gomoku move and applies it to the sender's running game
 * in that chat. tryMatch strips a trailing "@botName" and checks the rest against the set that
 * afterPropertiesSet builds once, so text outside A1–S19 never matches. execute parses the
 * position and looks up the game by player and chat. If there is none it replies with a
 * not-in-game notice; otherwise the game model validates and applies the move.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.gomoku.models.PositionModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * A move: a board coordinate, letter first and number after ("h8" or "H8", optionally
 * "@botName"), handed to the player's running game.
 */
@Component("actionGame_gomoku")
public class ActionGame extends BaseGomokuHandler implements GomokuHandler, InitializingBean {
    private Set<String> nexts;

    @Override
    public boolean tryMatch(String botName, String text) {
        // substringBeforeLast returns the whole text when the suffix is absent, so both "h8" and
        // "h8@bot" reduce to "h8".
        String realCommand = StringUtils.substringBeforeLast(text, "@" + botName);
        return nexts.contains(realCommand);
    }

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        PositionModel positionModel = PositionModel.parse(message.getText(), botName);
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        // The lookup is keyed by player and chat, so a game the same player has running in another
        // chat is not touched.
        GomokuGameModel gameModel = gomokuGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.NOT_IN_ANY_GAME.stringify(lang), chatId.toString(), messageId));
            return;
        }
        // The lock is the interned id string, so moves on one game run one at a time, while
        // different games don't block each other.
        synchronized (gameModel.getId().toString().intern()) {
            gameModel.next(positionModel, userId, messageSender, messageId);
        }
    }

    @Override
    public String cmd() {
        return null;
    }

    @Override
    public void afterPropertiesSet() {
        // A-S by 1-19, the largest board, in upper and lower case.
        nexts = new HashSet<>();
        // Builds 19 × 19 × 2 = 722 entries; for example, x = 'H' and y = 8 add "H8" and "h8".
        for (char x = 'A'; x <= 'S'; x++) {
            for (int y = 1; y <= 19; y++) {
                nexts.add(x + String.valueOf(y));
                nexts.add((x + String.valueOf(y)).toLowerCase(Locale.ROOT));
            }
        }
    }
}
