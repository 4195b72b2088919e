/*
 * Handles move commands in a reversi chat game. tryMatch accepts text that equals a board
 * coordinate, optionally followed by "@" and the bot name. execute parses that text into a
 * PositionModel, finds the sender's running game in this chat and applies the move while holding a
 * lock keyed on the game id. The set of accepted coordinates is built once in afterPropertiesSet,
 * so tryMatch depends on Spring having initialised the bean first.
 */
package com.brabevia.game_bot.reversi;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.models.PositionModel;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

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
 * action game
 */
@Component("actionGame_reversi")
public class ActionGame extends BaseReversiHandler implements ReversiHandler, InitializingBean {
    private Set<String> nexts;

    @Override
    public boolean tryMatch(String botName, String text) {
        // Only the last "@botName" is removed, and text without it is kept whole, so "3c@bot" and
        // "3c" both become "3c".
        String realCommand = StringUtils.substringBeforeLast(text, "@" + botName);
        return nexts.contains(realCommand);
    }

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        String text = message.getText();
        text = StringUtils.substringBeforeLast(text, "@" + botName);
        PositionModel positionModel = PositionModel.parse(text, botName);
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
        Long id = gameModel.getId();
        // The interned id string is one shared object per game id, and ChooseGame locks on the
        // same object. Moves and game starts for the same game therefore never interleave.
        synchronized (id.toString().intern()) {
            gameModel.next(positionModel, userId, messageSender, messageId);
        }
    }

    @Override
    public String cmd() {
        // Returns null because moves are recognised by their coordinate text in tryMatch, not by a
        // command name.
        return null;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // 12 rows times 12 columns gives 144 coordinates. Each is stored in upper and lower case,
        // so "10A" and "10a" both match.
        nexts = new HashSet<>();

        // 1-12 + A-L
        for (String lineX : Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")) {
            for (String lineY : Lists.newArrayList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L")) {
                nexts.add(lineX + lineY);
                nexts.add((lineX + lineY).toLowerCase(Locale.ROOT));
            }
        }
    }
}
