/*
 * Lets a player end their running game in a chat through a two-step confirmation. execute handles
 * the /game_over_jq command: it looks up the caller's running game and posts a confirm keyboard
 * whose buttons carry the game id and the caller's id. executeCallBack handles the button press,
 * which tryMatchCallBack routes by the "/game_over_jq^" prefix. It drops presses older than 20
 * seconds, refuses anyone but the initiator, and on confirmation hands the ending to the game
 * model.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("gameOverGame_ArmyChessFlip")
public class GameOverGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {

    @Override
    public void execute(Update update) {
        // 获取消息
        final Message message = update.getMessage();
        final Integer messageId = message.getMessageId();
        final Long chatId = message.getChatId();
        final User user = message.getFrom();
        final Long userId = user.getId();
        // 判断是否有进行中的对局，若没有，则提示
        final ChessFlipGameModel gomokuWaitGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gomokuWaitGameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }
        final Long gomokuId = gomokuWaitGameModel.getId();
        // 若有，则使用按钮功能让对局玩家确认是否真的要结束对局
        messageSender.send(messageSender.buildSend("确定结束游戏? （按钮 20s 内有效）", chatId.toString(), buildEndGameKeyBord(gomokuId, userId)));
    }

    @Override
    public void executeCallBack(Update update) {
        // 获取消息
        final CallbackQuery callbackQuery = update.getCallbackQuery();
        final Message message = callbackQuery.getMessage();
        final Integer messageId = message.getMessageId();
        final Long chatId = message.getChatId();
        // Telegram message dates are in seconds, so the date is scaled to milliseconds before it
        // is compared with System.currentTimeMillis.
        final long messageCreateTime = 1000L * message.getDate();
        // 计算消息与当前时间的时间差，若大于20s，则删除消息
        final long nowTime = System.currentTimeMillis();
        // The age is measured from the keyboard message itself: a press 25 s after it was posted
        // gives 25000 > 20000, so the message is deleted and the callback gets no answer.
        if (nowTime - messageCreateTime > 20000L) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        final String callbackQueryId = callbackQuery.getId();
        final String data = callbackQuery.getData();
        final User fromUser = callbackQuery.getFrom();
        final Long callBackUserId = fromUser.getId();
        final Triple<Long, String, Long> parse = parse(data);
        final Long gomokuId = parse.getLeft();
        final String confirmValue = parse.getMiddle();
        final Long invokeUserId = parse.getRight();
        // 非发起结束游戏的玩家执行确认，提示"雨女无瓜"
        if (!callBackUserId.equals(invokeUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }
        // 若操作是取消，则直接删除消息
        if ("取消".equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // 判断当前对局游戏是否存在
        final ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);
        if (gameModel == null) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        // 发起结束游戏
        gameModel.manuallyEndBy(invokeUserId, messageSender, messageId);
    }

    /**
     * StringUtils.split treats adjacent "^" as one separator, and token 0 is the command prefix.
     * For example, "/game_over_jq^42^取消^1001" yields (42, "取消", 1001). Data with fewer than four
     * tokens throws.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        final String[] split = StringUtils.split(callBackData, "^");
        final Long gomokuId = Long.valueOf(split[1]);
        final String confirm = split[2];
        final Long invokeUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, confirm, invokeUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, this.cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/game_over_jq";
    }
}
