/*
 * Handles the /remove inline-button callback for a running game. The callback data carries the
 * game id, a choice value and the id of the user allowed to decide. The handler checks that the
 * clicker is that user, that the game exists and is RUNNING, and that the user is the game's white
 * player. Only then does it pass the choice to removeBlack and delete the button message, both
 * under a per-game lock.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class RemoveGame extends BaseGomokuHandler implements GomokuHandler {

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
        String removeCmd = parse.getMiddle();
        Long invokeUserId = parse.getRight();

        // The clicker must be the user named in the payload; anyone else only gets a
        // NOT_YOUR_BUSINESS callback answer.
        if (!callBackUserId.equals(invokeUserId)) {

            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));

            return;
        }

        GomokuGameModel gameModel = gomokuGameService.queryById(gomokuId);

        if (gameModel == null || gameModel.getStatus() != GameStatus.RUNNING) {

            messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));

            return;
        }

        // Even the named user is refused unless they are this game's white player.
        if (!gameModel.getWhiteUserId().equals(invokeUserId)) {

            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));

            return;
        }


        // Interning the id string yields one shared lock object per game id, so concurrent
        // callbacks for the same game run removeBlack and the deletion one at a time.
        synchronized (gameModel.getId().toString().intern()) {
            gameModel.removeBlack(messageSender, removeCmd, callbackQueryId);
            messageSender.deleteMessage(chatId, messageId);
        }


    }


    /**
     * Expects "/remove^gameId^value^userId". StringUtils.split drops empty tokens, and a short or
     * non-numeric payload makes this method throw.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String value = split[2];
        Long removeDecideUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, value, removeDecideUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {

        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    /**
     * Always false, so this handler is reached only through button callbacks and never through
     * typed text.
     */
    @Override
    public boolean tryMatch(String botName, String text) {
        return false;
    }


    @Override
    public String cmd() {
        return "/remove";
    }

}
