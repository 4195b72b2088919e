/*
 * Handles a press on the black or white button. It rejects buttons more than 20 seconds old and
 * presses by anyone other than the user named in the callback data. Then, under the per-game lock,
 * it starts the waiting game with that user and color and deletes the button message. Only
 * callback data beginning with "/choose^" reaches this handler, and plain text never matches.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.enums.ReversiGameStatus;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * black/white choose
 */
@Component("chooseGame_reversi")
public class ChooseGame extends BaseReversiHandler implements ReversiHandler {

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        Locale lang = getLang(chatId);
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();

        Triple<Long, String, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        String color = parse.getMiddle();
        Long joinUserId = parse.getRight();
        // 20s expired
        if (System.currentTimeMillis() - 1000L * message.getDate() > (long) 20 * 1000) {
            messageSender.answer(messageSender.buildAnswer(LanCode.ITEM_EXPIRED.stringify(lang), callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // Long.equals compares the values, so the check works for ids outside the small cached
        // range.
        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            return;
        }
        // The game is re-read inside the lock, and the WAIT check stops a second press from
        // starting a game that is already running.
        synchronized (gomokuId.toString().intern()) {
            ReversiGameModel gameModel = reversiGameService.queryById(gomokuId);
            if (gameModel == null || gameModel.getStatus() != ReversiGameStatus.WAIT) {
                messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang),
                        callbackQueryId));
                return;
            }
            gameModel.startGame(joinUserId, color, messageSender, callbackQueryId);
            // Deleting the message after the game starts stops the buttons from being pressed
            // again.
            messageSender.deleteMessage(chatId, messageId);
        }
    }

    /**
     * Needs at least four fields. Fewer fields throw ArrayIndexOutOfBoundsException and
     * non-numeric ids throw NumberFormatException. StringUtils.split drops empty tokens, so a
     * doubled "^" shifts the indexes.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String color = split[2];
        Long joinUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, color, joinUserId);
    }

    @Override
    public boolean tryMatch(String botName, String text) {
        return false;
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // The trailing "^" keeps data that merely starts with "/choose", such as "/chooseX", from
        // matching.
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/choose";
    }
}
