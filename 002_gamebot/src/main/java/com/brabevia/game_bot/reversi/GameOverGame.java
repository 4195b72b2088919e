/*
 * Ends a running game at a player's request in two steps. The command posts a confirmation
 * keyboard tied to the game and the asking user, and the callback carries out the choice. The
 * callback drops prompts older than 20 seconds, accepts clicks only from the asking user, and
 * deletes the prompt on cancel. Otherwise it re-reads the game under a per-game lock and calls
 * manuallyEndBy with that user's id.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.i18n.LanCode;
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
 * /game_over_hb
 */
@Component("gameOverGame_reversi")
public class GameOverGame extends BaseReversiHandler implements ReversiHandler {


    @Override
    public void execute(Update update) {

        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = this.getLang(chatId);

        User user = message.getFrom();
        Long userId = user.getId();

        // 检测是否有正在运行的游戏
        ReversiGameModel gomokuWaitGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        // Without a running game for this sender in this chat there is nothing to end, so no
        // keyboard is posted.
        if (gomokuWaitGameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.CAN_NOT_GAME_OVER.stringify(lang), chatId.toString(), messageId));
            return;
        }

        Long gomokuId = gomokuWaitGameModel.getId();

        messageSender.send(messageSender.buildSend(
                LanCode.CONFIRM_END_GAME.stringify(lang),
                chatId.toString(),
                this.buildEndGameKeyBord(gomokuId, userId, lang)
        ));

    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();

        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = this.getLang(chatId);

        // Message dates are in seconds; multiplying by 1000 gives milliseconds. A prompt sent 25 s
        // ago yields 25 000 > 20 000 and is deleted without an answer.
        long messageCreateTime = 1000L * message.getDate();
        long nowTime = System.currentTimeMillis();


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
        Long invokeUserId = parse.getRight();

        // Unlike the draw offer, the person who must confirm is the one who asked to end the game,
        // whose id was put into the keyboard.
        if (!callBackUserId.equals(invokeUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            return;
        }

        // 点击了取消
        if (LanCode.CANCEL.getMessage().equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        // Locking on the interned game id keeps concurrent confirmations of one game sequential;
        // here only a missing game is rejected, with no status check.
        synchronized (gomokuId.toString().intern()) {
            ReversiGameModel gameModel = reversiGameService.queryById(gomokuId);
            if (gameModel == null) {
                messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
                return;
            }

            gameModel.manuallyEndBy(invokeUserId, messageSender, messageId);
        }

    }

    /**
     * Reads "/game_over_hb^<gameId>^<value>^<userId>"; short or non-numeric data throws.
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
        return "/game_over_hb";
    }

}
