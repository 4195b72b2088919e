/*
 * Pairs a second player with a waiting game in two steps. The /join_cf command lists this chat's
 * waiting games as buttons tied to the requester's id, or links to /create_cf when there are none.
 * Pressing a button checks the prompt's age, the clicker, that the game still waits, and that the
 * clicker is not its creator. It then replaces the list with a colour-choice prompt built by the
 * other buildJoinKeyBord overload from the game id and the joiner's id.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.enums.ChessFlipGameStatus;
import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("joinGame_ChessFlip")
public class JoinGame extends BaseChessFlipHandler implements ChessFlipHandler {


    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        List<ChessFlipGameModel> ChessFlipGameModels = reversiGameService.queryAllWaitingGames(chatId);

        if (CollectionUtils.isEmpty(ChessFlipGameModels)) {
            // The command is addressed to this bot by name and sent in html mode, so the anchor
            // tag renders as a tappable command.
            messageSender.send(messageSender.buildSend(String.format("无人创建游戏，请使用 <a href=\"%s\">/create_cf</a> 命令创建游戏",
                    "/create_cf@" + botName),
                    chatId.toString(), messageId, "html", false, null));
            return;
        }

        messageSender.send(messageSender.buildSend("请从下面等待玩家中选择一个开始游戏（按钮 20s 内有效）",
                chatId.toString(), messageId, buildJoinKeyBord(ChessFlipGameModels, userId)));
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
        Long gomokuId = parse.getLeft();
        Long joinUserId = parse.getRight();

        long now = System.currentTimeMillis();

        // Expiry is checked before the clicker, so even a stranger's click on a prompt older than
        // 20 seconds gets the expired answer and removes the prompt.
        if (now - message.getDate() * 1000L > 20 * 1000) {
            messageSender.answer(messageSender.buildAnswer("选项已过期", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }

        ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);

        // The game may have been joined or removed since the list was posted. Only a WAIT game can
        // be joined; otherwise the stale list is deleted.
        if (Objects.isNull(gameModel) || gameModel.getStatus() != ChessFlipGameStatus.WAIT) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        Long createUserId = gameModel.getUserId();

        // A creator clicking their own waiting game is refused, and the list stays so another game
        // can be picked.
        if (createUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("禁止自娱自乐", callbackQueryId));
            return;
        }

        // The colour prompt is sent only when deleting the list succeeds. A list that could not be
        // removed produces no second prompt.
        if (!messageSender.deleteMessage(chatId, messageId)) {
            return;
        }

        String userName = fromUser.getUserName();
        messageSender.send(messageSender.buildSend(String.format("@%s 游戏即将开始，请加入者选择想持有的棋子颜色（黑棋先手，按钮 20s 内有效）", userName),
                chatId.toString(), buildJoinKeyBord(gomokuId, joinUserId)));
    }


    /**
     * Join data has three tokens: command, game id and joiner id. For example, "/join_cf^42^7"
     * gives (42, 7).
     */
    private Pair<Long, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");

        Long gomokuId = Long.valueOf(split[1]);
        Long joinUserId = Long.valueOf(split[2]);

        return Pair.of(gomokuId, joinUserId);
    }


    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/join_cf";
    }
}
