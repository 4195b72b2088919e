/*
 * Lets a player in a running game offer a draw, which the opponent accepts or cancels from an
 * inline keyboard. The command posts the offer with the game id, a choice and the opponent's id
 * packed into the callback data. The callback drops offers older than twenty seconds, accepts taps
 * only from that opponent, and rechecks the game under a lock on its id before calling callItEven.
 * GameOverGame locks on the same interned id string, so a draw and a manual end of one game do not
 * run at once.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class EvenGame extends BaseGomokuHandler implements GomokuHandler {
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        // 是否有进行中的游戏
        GomokuGameModel gameModel = gomokuGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend(LanCode.CAN_NOT_GAME_OVER.stringify(lang), chatId.toString(), messageId));
            return;
        }
        Long gomokuId = gameModel.getId();
        UserModel counterPartUser = gameModel.getCounterPart(userId);
        Long counterPartUserId = counterPartUser.getUserId();
        // The offer names the opponent, and the keyboard is built with the opponent's id, not the
        // proposer's.
        String atUserName = "@" + counterPartUser.getUserName();
        messageSender.send(messageSender.buildSend(String.format(LanCode.CALL_IT_EVEN.stringify(lang), atUserName), chatId.toString(), buildEvenGameKeyBord(gomokuId, counterPartUserId, lang)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        // Message dates are in seconds, hence the scaling: an offer sent at 1,000 s is live until
        // now passes 1,020,000 ms, after which the keyboard is deleted without acting.
        long messageCreateTime = 1000L * message.getDate();
        long nowTime = System.currentTimeMillis();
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
        Long counterPartUserId = parse.getRight();
        // Only the opponent encoded in the data may answer; anyone else, the proposer included,
        // gets a callback answer and nothing changes.
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer(LanCode.NOT_YOUR_BUSINESS.stringify(lang), callbackQueryId));
            return;
        }
        // Cancel is matched against the CANCEL code's message and simply removes the offer.
        if (LanCode.CANCEL.getMessage().equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        synchronized (gomokuId.toString().intern()) {
            GomokuGameModel gameModel = gomokuGameService.queryById(gomokuId);
            GomokuGameModel playerGameModel = gomokuGameService.queryRunningByPlayerUserId(counterPartUserId, chatId);
            // Under the lock the game must still exist, still be RUNNING and still be the
            // opponent's running game in this chat, so an offer that outlives its game is refused.
            if (gameModel == null || gameModel.getStatus() != GameStatus.RUNNING
                    || playerGameModel == null || !gomokuId.equals(playerGameModel.getId())) {
                messageSender.answer(messageSender.buildAnswer(LanCode.GAME_NOT_EXISTS.stringify(lang), callbackQueryId));
                return;
            }
            gameModel.callItEven(messageSender, messageId);
        }
    }

    /**
     * Data is split on "^" into command, game id, choice and opponent id, e.g. "/even^42^x^7"
     * gives (42, "x", 7). StringUtils.split merges adjacent separators, and a non-numeric id
     * throws from Long.valueOf.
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
        return "/even";
    }
}
