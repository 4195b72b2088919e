/*
 * Handles the /switch inline-button callback. A button older than 20 seconds is deleted and the
 * click is dropped. Otherwise it makes the same three checks as the remove flow: the clicker is
 * the user named in the payload, the game is RUNNING, and that user is the white player. It then
 * passes switchUser whether the choice equals the CONFIRM text and deletes the button, both under
 * a per-game lock.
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
public class SwitchGame extends BaseGomokuHandler implements GomokuHandler {

    @Override
    public void executeCallBack(Update update) {

        CallbackQuery callbackQuery = update.getCallbackQuery();

        Message message = callbackQuery.getMessage();

        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);

        // Telegram message dates are Unix seconds, so they are multiplied by 1000 to compare with
        // currentTimeMillis.
        long messageCreateTime = message.getDate().intValue() * 1000L;
        long nowTime = System.currentTimeMillis();

        // For example, a button sent at 100 s and clicked at 121 s is 21000 ms old and is deleted
        // without answering the callback.
        if (nowTime - messageCreateTime > 20000) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        String callbackQueryId = callbackQuery.getId();


        String data = callbackQuery.getData();

        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();

        Triple<Long, String, Long> parse = parse(data);
        Long gomokuId = parse.getLeft();
        String confirmValue = parse.getMiddle();
        Long invokeUserId = parse.getRight();

        if (!callBackUserId.equals(invokeUserId)) {

            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));

            return;
        }

        GomokuGameModel gameModel = gomokuGameService.queryById(gomokuId);

        if (gameModel == null || gameModel.getStatus() != GameStatus.RUNNING) {

            messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));

            return;
        }

        if (!gameModel.getWhiteUserId().equals(invokeUserId)) {

            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));

            return;
        }


        // The interned id string serves as one lock per game id, keeping two switch callbacks for
        // the same game from interleaving.
        synchronized (gameModel.getId().toString().intern()) {
            // Only a value equal to the CONFIRM message counts as acceptance; any other value
            // passes false.
            gameModel.switchUser(messageSender, callbackQueryId, LanCode.CONFIRM.getMessage().equals(confirmValue));
            messageSender.deleteMessage(chatId, messageId);
        }


    }


    /**
     * Expects "/switch^gameId^value^userId". Empty tokens are skipped, and a short or non-numeric
     * payload throws.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String value = split[2];
        Long switchDecideUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, value, switchDecideUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {

        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public boolean tryMatch(String botName, String text) {
        return false;
    }


    @Override
    public String cmd() {
        return "/switch";
    }

}
