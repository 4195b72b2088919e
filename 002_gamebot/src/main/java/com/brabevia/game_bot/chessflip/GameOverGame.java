/*
 * Lets a player end their running game in this chat after a confirmation step. The /game_over_cf
 * command posts buttons whose callback data carry the game id and the requester's own id. The
 * callback checks the prompt's age, that the clicker is that requester, and the chosen value
 * before calling manuallyEndBy on the game model. Unlike the draw offer, the one who confirms is
 * the one who asked.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("gameOverGame_ChessFlip")
public class GameOverGame extends BaseChessFlipHandler implements ChessFlipHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        // Despite the variable name, this is the running-game lookup. A player whose game is still
        // waiting for an opponent is therefore told they have no game.
        ChessFlipGameModel gomokuWaitGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);

        if (Objects.isNull(gomokuWaitGameModel)) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                    chatId.toString(), messageId));
            return;
        }

        Long gomokuId = gomokuWaitGameModel.getId();

        messageSender.send(messageSender.buildSend("确定结束游戏? （按钮 20s 内有效）",
                chatId.toString(), buildEndGameKeyBord(gomokuId, userId)));
    }


    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        // Uses the same 20-second window as the other prompts: seconds are scaled to milliseconds
        // before comparing with the clock. An expired prompt is deleted before any other check.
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
        Long invokeUserId = parse.getRight();
        if (!callBackUserId.equals(invokeUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }

        if ("取消".equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        // Only existence is checked here, not status. manuallyEndBy receives the requester's id
        // from the callback data, which the earlier check already tied to the clicker.
        ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);

        if (Objects.isNull(gameModel)) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }

        gameModel.manuallyEndBy(invokeUserId, messageSender, messageId);
    }


    /**
     * Same layout as the draw callback: token 1 is the game id, token 2 the confirm value, token 3
     * the requester's id. Fewer tokens or non-numeric ids throw.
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
        return "/game_over_cf";
    }
}
