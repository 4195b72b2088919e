/*
 * Lets a player in a running game offer a draw. The command posts a prompt whose keyboard is
 * addressed to the opponent, and the callback from that keyboard settles it. The callback data
 * carries the game id, the chosen value and the opponent's id, separated by "^". Only the opponent
 * may answer, and only within 20 seconds of the prompt. Acceptance re-reads the game under a
 * per-game lock and requires it to still be running before calling callItEven.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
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
 * /even_hb
 */
@Component("evenGame_reversi")
public class EvenGame extends BaseReversiHandler implements ReversiHandler {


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

        // The sender has no running game in this chat; the reply reuses the CAN_NOT_GAME_OVER
        // text.
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.CAN_NOT_GAME_OVER.stringify(lang), chatId.toString(), messageId));
            return;
        }

        Long gomokuId = gameModel.getId();
        // The opponent's id goes into the keyboard so the callback can check who clicked, and
        // their user name is mentioned in the prompt.
        UserModel counterPartUser = gameModel.getCounterPart(userId);

        Long counterPartUserId = counterPartUser.getUserId();
        String atUserName = "@" + counterPartUser.getUserName();

        messageSender.send(messageSender.buildSend(
                LanCode.CALL_IT_EVEN.stringify(lang, atUserName),
                chatId.toString(),
                this.buildEvenGameKeyBord(gomokuId, counterPartUserId, lang)
        ));

    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();

        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = this.getLang(chatId);

        // Telegram message dates are in seconds, so they are scaled to milliseconds before being
        // compared with the clock.
        long messageCreateTime = 1000L * message.getDate();
        long nowTime = System.currentTimeMillis();


        // A prompt older than 20 000 ms is deleted with no callback answer. For example, a prompt
        // sent at 100 s and clicked at 121 s gives 21 000 ms and is dropped.
        if (nowTime - messageCreateTime > 20 * 1000) {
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
        Long counterPartUserId = parse.getRight();

        // 不是对方点击的
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            return;
        }

        // 点击了取消
        if (LanCode.CANCEL.getMessage().equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        // Locking on the interned id string makes decisions on the same game run one at a time,
        // and the fresh query inside reports a game that stopped running meanwhile as not
        // existing.
        synchronized (gomokuId.toString().intern()) {
            ReversiGameModel gameModel = reversiGameService.queryById(gomokuId);


            // 是否有正在游戏(确保一致)
            if (gameModel == null || gameModel.getStatus() != ReversiGameStatus.RUNNING) {
                messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
                return;
            }

            gameModel.callItEven(messageSender, messageId);

        }


    }

    /**
     * Expects data like "/even_hb^<gameId>^<value>^<opponentId>". StringUtils.split drops empty
     * tokens, so data with fewer than four parts, or a non-numeric id, throws.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long invokeUserId = Long.valueOf(split[3]);

        return Triple.of(gomokuId, confirm, invokeUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/even_hb";
    }

}
