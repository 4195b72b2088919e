/*
 * Handles the end-game command in two steps. execute finds the caller's running game in the chat
 * and posts a confirmation keyboard. executeCallBack handles the button press: it discards prompts
 * older than 20 seconds, rejects presses by anyone but the requester, deletes the prompt on
 * cancel, and otherwise passes the game to manuallyEndBy. The game id and requester id travel in
 * the callback data, so no state is kept between the two calls.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoGameModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("gameOverGame_Go")
public class GameOverGame extends BaseGoHandler implements GoHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        GoGameModel goWaitGameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);
        if (goWaitGameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }

        Long goId = goWaitGameModel.getId();
        // The keyboard carries both the game id and the caller's id, which the callback later
        // checks.
        messageSender.send(messageSender.buildSend("确定结束游戏? （按钮 20s 内有效）", chatId.toString(), buildEndGameKeyBord(goId, userId)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        // The message date is in seconds, and multiplying by 1000 puts it on the millisecond scale
        // of currentTimeMillis. For example, a prompt dated 1,000 s and pressed at 1,025,000 ms is
        // 25,000 ms old, which exceeds 20,000, so the prompt is silently deleted.
        long messageCreateTime = message.getDate() * 1000L;
        long nowTime = System.currentTimeMillis();
        if (nowTime - messageCreateTime > 1000L * 20) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        Triple<Long, String, Long> parse = parse(data);
        Long goId = parse.getLeft();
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

        GoGameModel gameModel = goGameService.queryById(goId);
        if (gameModel == null) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }

        gameModel.manuallyEndBy(invokeUserId, messageSender, messageId);
    }

    /**
     * The data is split on "^" into command, game id, choice and user id, so
     * "/game_over_go^7^取消^42" gives (7, "取消", 42). Fewer than four parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long goId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long invokeUserId = Long.valueOf(split[3]);
        return Triple.of(goId, confirm, invokeUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/game_over_go";
    }
}
