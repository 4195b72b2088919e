/*
 * Runs a draw offer for a game in progress. The /even_cf command finds the sender's running game
 * in this chat and posts a prompt mentioning the opponent, with buttons whose callback data carry
 * the game id and the opponent's id. The button callback checks the prompt's age, that the clicker
 * is that opponent, and the chosen value, then hands an accepted offer to the game model's
 * callItEven. The two methods share no state: everything the callback needs travels in the
 * callback data.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.enums.ChessFlipGameStatus;
import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.models.UserModel;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("evenGame_ChessFlip")
public class EvenGame extends BaseChessFlipHandler implements ChessFlipHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (Objects.isNull(gameModel)) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                    chatId.toString(), messageId));
            return;
        }

        Long gomokuId = gameModel.getId();
        // The opponent's id goes into the keyboard so that only they can answer the offer, not the
        // player who proposed it.
        UserModel counterPartUser = gameModel.getCounterPart(userId);
        Long counterPartUserId = counterPartUser.getUserId();
        String atUserName = "@" + counterPartUser.getUserName();

        messageSender.send(messageSender.buildSend(String.format("%s 对手触发了求和指令，是否允许(按钮 20s 内有效，超时默认不允许)", atUserName),
                chatId.toString(), buildEvenGameKeyBord(gomokuId, counterPartUserId)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        // Telegram message dates are in seconds, hence the conversion to milliseconds. For
        // example, a prompt sent at 1,000 s and clicked at 1,021,000 ms is 21,000 ms old, exceeds
        // 20,000, and is deleted.
        long messageCreateTime = message.getDate() * 1000L;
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
        Long counterPartUserId = parse.getRight();

        // Any other chat member pressing the buttons only gets a short callback answer, and the
        // prompt stays in place.
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }

        if ("取消".equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);
        // The game may have ended or been removed since the offer was posted, so it must still be
        // RUNNING. The prompt's message id is passed to callItEven.
        if (Objects.isNull(gameModel) || gameModel.getStatus() != ChessFlipGameStatus.RUNNING) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }

        gameModel.callItEven(messageSender, messageId);
    }


    /**
     * Expects at least four '^'-separated tokens with the command first, e.g. "/even_cf^42^取消^7"
     * gives (42, "取消", 7). StringUtils.split drops empty tokens, and missing tokens or non-numeric
     * ids throw.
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
        return "/even_cf";
    }
}
