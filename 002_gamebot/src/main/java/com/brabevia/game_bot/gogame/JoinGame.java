/*
 * Lets a user join a waiting game in two steps. execute lists the chat's waiting games on a
 * keyboard, and executeCallBack handles the pick. The callback parses the game id and picking user
 * from the button data and drops choices older than 20 seconds. It rejects presses from other
 * users and requires the game to still be waiting and not created by the picker. It then replaces
 * the list with a colour-choice keyboard for the same game and user.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.enums.GoGameStatus;
import com.brabevia.game_bot.gogame.model.GoGameModel;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("joinGame_Go")
public class JoinGame extends BaseGoHandler implements GoHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        List<GoGameModel> goGameModels = goGameService.queryAllWaitingGames(chatId);
        if (CollectionUtils.isEmpty(goGameModels)) {
            // The reply is sent as HTML so the /create_go text becomes a link whose target is
            // "/create_go@" followed by this bot's name.
            messageSender.send(messageSender.buildSend(String.format("无人创建游戏，请使用 <a href=\"%s\">/create_go</a> 命令创建游戏", "/create_go@" + botName), chatId.toString(), messageId, "html", false, null));
            return;
        }
        messageSender.send(messageSender.buildSend("请从下面等待玩家中选择一个开始游戏（按钮 20s 内有效）", chatId.toString(), messageId, buildJoinKeyBord(goGameModels, userId)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        String callbackQueryId = callbackQuery.getId();
        String data = callbackQuery.getData();
        User fromUser = callbackQuery.getFrom();
        Long callBackUserId = fromUser.getId();
        Pair<Long, Long> parse = parse(data);
        Long goId = parse.getLeft();
        Long joinUserId = parse.getRight();

        if (System.currentTimeMillis() - (1000L * message.getDate()) > 20 * 1000) {
            messageSender.answer(messageSender.buildAnswer("选项已过期", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }

        GoGameModel gameModel = goGameService.queryById(goId);
        // The game is reloaded because it may have started or vanished since the list was shown.
        // Any status other than WAIT counts as gone, and the stale list is deleted.
        if ((gameModel == null || gameModel.getStatus() != GoGameStatus.WAIT)) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        Long createUserId = gameModel.getUserId();
        if (createUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("禁止自娱自乐", callbackQueryId));
            return;
        }

        // The list is deleted before the colour prompt is sent. If deletion fails, the flow stops
        // and no prompt follows.
        boolean deleteResult = messageSender.deleteMessage(chatId, messageId);
        if (!deleteResult) {
            return;
        }

        String userName = StringUtils.defaultString(fromUser.getUserName(), "");
        messageSender.send(messageSender.buildSend(String.format("@%s 游戏即将开始，请加入者选择想持有的棋子颜色（黑棋先手，按钮 20s 内有效）", userName), chatId.toString(), buildJoinKeyBord(goId, joinUserId)));
    }

    /**
     * Splits "^"-separated data into command, game id and user id, so "/join_go^7^42" gives (7,
     * 42). StringUtils.split collapses adjacent separators instead of yielding empty parts.
     */
    private Pair<Long, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");
        Long GoId = Long.valueOf(split[1]);
        Long joinUserId = Long.valueOf(split[2]);
        return Pair.of(GoId, joinUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/join_go";
    }
}
