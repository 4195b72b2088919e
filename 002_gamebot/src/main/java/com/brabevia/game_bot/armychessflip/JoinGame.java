/*
 * Runs the two-step joining of a waiting game in a group. execute (/join_jq) lists every waiting
 * game of the chat as buttons for the caller, or points to /create_jq when there are none.
 * executeCallBack handles a press routed by the "/join_jq^" prefix. It rejects stale presses,
 * presses by anyone but the listed joiner, games no longer in WAIT status, and attempts to join
 * one's own game. It then replaces the list with a color-choice keyboard for the chosen game; the
 * game itself is not changed here.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipGameStatus;
import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("joinGame_ArmyChessFlip")
public class JoinGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {

    @Override
    public void execute(Update update) {
        // 获取消息
        final Message message = update.getMessage();
        final Integer messageId = message.getMessageId();
        final Long chatId = message.getChatId();
        final User user = message.getFrom();
        final Long userId = user.getId();
        // 查询当前群组下所有等待状态的游戏列表
        final List<ChessFlipGameModel> ChessFlipGameModels = reversiGameService.queryAllWaitingGames(chatId);
        if (CollectionUtils.isEmpty(ChessFlipGameModels)) {
            // The link targets "/create_jq@" plus botName so the command reaches this bot in a
            // group; html parse mode is needed for the anchor tag.
            messageSender.send(messageSender.buildSend(String.format("无人创建游戏，请使用 <a href=\"%s\">/create_jq</a> 命令创建游戏", "/create_jq@" + botName),
                    chatId.toString(), messageId, "html", false, null));
            return;
        }
        messageSender.send(messageSender.buildSend("请从下面等待玩家中选择一个开始游戏（按钮 20s 内有效）", chatId.toString(), messageId,
                buildJoinKeyBord(ChessFlipGameModels, userId)));
    }

    @Override
    public void executeCallBack(Update update) {
        // 获取消息
        final CallbackQuery callbackQuery = update.getCallbackQuery();
        final Message message = callbackQuery.getMessage();
        final Integer messageId = message.getMessageId();
        final Long chatId = message.getChatId();
        final String callbackQueryId = callbackQuery.getId();
        final String data = callbackQuery.getData();
        final User fromUser = callbackQuery.getFrom();
        final Long callBackUserId = fromUser.getId();
        final Pair<Long, Long> parse = parse(data);
        final Long gomokuId = parse.getLeft();
        final Long joinUserId = parse.getRight();
        final long now = System.currentTimeMillis();
        final long messageCreateTime = 1000L * message.getDate();
        // 与消息创建时间比较，是否已经超过20s，若超过则通知选项已过期
        if (now - messageCreateTime > 20000L) {
            messageSender.answer(messageSender.buildAnswer("选项已过期", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // 加入者非点击选项用户，提示"雨女无瓜"
        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }
        // 根据 id 查询游戏，不存在/非等待状态，通知并提示
        final ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);
        // A listed game may have disappeared or left WAIT by the time of the click; both cases get
        // the same answer, and the list is removed.
        if (gameModel == null || gameModel.getStatus() != ArmyChessFlipGameStatus.WAIT) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // 若点击用户和游戏的创建用户为同一个，则提示"禁止自娱自乐"
        final Long createUserId = gameModel.getUserId();
        // Compared with joinUserId, which the check above has already tied to the clicking user.
        if (createUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("禁止自娱自乐", callbackQueryId));
            return;
        }
        // 删除选择列表消息，删除失败则不继续
        if (!messageSender.deleteMessage(chatId, messageId)) {
            return;
        }
        // 加入者选中游戏后，在群组中让加入者选择要持有的棋子颜色
        final String userName = fromUser.getUserName();
        messageSender.send(messageSender.buildSend(String.format("@%s 游戏即将开始，请加入者选择想持有的棋子颜色（黑棋先手，按钮 20s 内有效）", userName),
                chatId.toString(), buildJoinKeyBord(gomokuId, joinUserId)));
    }

    /**
     * Callback data has the form "/join_jq^<game id>^<joiner id>"; for example, "/join_jq^7^1001"
     * gives (7, 1001). Missing or non-numeric parts throw.
     */
    private Pair<Long, Long> parse(String callBackData) {
        final String[] split = StringUtils.split(callBackData, "^");
        final Long gomokuId = Long.valueOf(split[1]);
        final Long joinUserId = Long.valueOf(split[2]);
        return Pair.of(gomokuId, joinUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, this.cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/join_jq";
    }
}
