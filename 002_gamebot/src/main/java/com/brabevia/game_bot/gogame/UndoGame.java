/*
 * Handles a Go undo request in two steps. execute finds the requester's running game in this chat
 * and posts a prompt that @-mentions the opponent, with an inline keyboard built from the game id
 * and the opponent's id. executeCallBack handles a press on that keyboard. Its data is split on
 * "^" to recover the game id, the choice and the opponent's id. Before the game is re-read and, if
 * still RUNNING, undone through GoGameModel.undoGame, the press must pass three gates in this
 * order: a 20-second age check, a check that the opponent pressed, and a cancel check.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.enums.GoGameStatus;
import com.brabevia.game_bot.gogame.model.GoGameModel;
import com.brabevia.game_bot.models.UserModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("undoGame_Go")
public class UndoGame extends BaseGoHandler implements GoHandler {

    @Override
    public void execute(Update update) {

        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        GoGameModel goGameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);

        // A null result means the user has no running game in this chat. The reply quotes the
        // user's message by passing its messageId.
        if (goGameModel == null) {
            messageSender.send(
                    messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                            chatId.toString(), messageId
                    )
            );
            return;
        }

        Long goId = goGameModel.getId();
        // The opponent is taken relative to the requester; their id goes into the keyboard so the
        // callback can tell who may answer.
        UserModel counterPartUser = goGameModel.getCounterPart(userId);
        Long counterPartUserId = counterPartUser.getUserId();
        String atUserName = "@" + counterPartUser.getUserName();

        messageSender.send(
                messageSender.buildSend(
                        String.format("%s 对手触发了悔棋指令，是否允许(按钮 20s 内有效，超时默认不允许)", atUserName),
                        chatId.toString(),
                        buildUndoGameKeyBord(goId, counterPartUserId)
                )
        );

    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        // Telegram gives the message date in seconds, so it is scaled to milliseconds before it is
        // compared with currentTimeMillis. For example, a date of 100 becomes 100000 ms, and a
        // press at 125000 ms is 25000 ms old, which exceeds 20000.
        long messageCreateTime = 1000L * message.getDate().intValue();
        long nowTime = System.currentTimeMillis();

        // Stale prompts are deleted instead of acted on, so an old keyboard cannot trigger an undo
        // later.
        if (nowTime - messageCreateTime > 20000L) {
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
        Long counterPartUserId = parse.getRight();

        // Only the opponent named in the data may answer. The requester and any bystander get a
        // short toast, and the prompt stays.
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(
                    messageSender.buildAnswer(
                            "雨女无瓜", callbackQueryId
                    )
            );
            return;
        }

        // Only the exact "取消" label counts as refusal; any other choice value falls through to the
        // undo.
        if ("取消".equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        // The game is re-read by id because it may have ended or been removed between the prompt
        // and the press.
        GoGameModel goGameModel = goGameService.queryById(goId);

        if (goGameModel == null || goGameModel.getStatus() != GoGameStatus.RUNNING) {
            messageSender.answer(
                    messageSender.buildAnswer(
                            "当前对局游戏不存在", callbackQueryId
                    )
            );
            return;
        }

        goGameModel.undoGame(counterPartUserId, messageSender, messageId);
    }

    /**
     * Index 0 holds the cmd() prefix that tryMatchCallBack checks, so the payload starts at index
     * 1. Because StringUtils.split drops empty tokens, data with fewer than four non-empty parts
     * throws ArrayIndexOutOfBoundsException, and non-numeric ids throw NumberFormatException.
     */
    private Triple<Long, String, Long> parse(String callBackData) {
        String[] split = StringUtils.split(callBackData, "^");

        Long goId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long counterPartUserId = Long.valueOf(split[3]);

        return Triple.of(goId, confirm, counterPartUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // The "^" is required after the command, so plain "/undo_go" data without a payload is not
        // matched.
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/undo_go";
    }
}
