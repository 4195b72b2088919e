/*
 * Runs a two-step undo request for the flip army chess game. The player's command looks up their
 * running game in this chat and posts a prompt to the opponent with a button keyboard. The
 * opponent's button press arrives as a callback whose data carries the game id, the choice and the
 * opponent's user id, joined by "^". The callback acts only if the prompt is under 20 seconds old,
 * the clicker is that opponent, the choice is not "取消", and the game is still RUNNING. Only then
 * does the game model perform the undo.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipGameStatus;
import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.models.UserModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("undoGame_ArmyChessFlip")
public class UndoGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        //query game has running for player?
        ChessFlipGameModel reversiGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (reversiGameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                    chatId.toString(), messageId));
            return;
        }
        //send undo chess confirm
        Long gomokuId = reversiGameModel.getId();
        // The opponent is resolved from the requester's id. Their id goes into the keyboard so the
        // callback can check who clicked.
        UserModel counterPartUser = reversiGameModel.getCounterPart(userId);
        Long counterPartUserId = counterPartUser.getUserId();
        String atUserName = "@" + counterPartUser.getUserName();
        messageSender.send(messageSender.buildSend(String.format("%s 对手触发了悔棋指令，是否允许(按钮 20s 内有效，超时默认不允许)", atUserName), chatId.toString(),
                buildUndoGameKeyBord(gomokuId,  counterPartUserId)));

    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        //操作时间,超过20秒按钮失效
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
        Long counterPartUserId =  parse.getRight();
        // Anyone in the chat can press the buttons. Only the opponent named in the callback data
        // may decide; others just get a popup answer.
        if (!callBackUserId.equals( counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜",callbackQueryId));
            return;
        }
        if ("取消".equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // The game is read again by id because it may have ended or been removed since the prompt
        // was sent.
        ChessFlipGameModel reversiGameModel = reversiGameService.queryById(gomokuId);
        if (reversiGameModel == null || reversiGameModel.getStatus() != ArmyChessFlipGameStatus.RUNNING) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        // The opponent's id and the prompt's message id are handed over, and the model does the
        // undo and its messaging.
        reversiGameModel.undoGame(counterPartUserId, messageSender, messageId);
    }

    private Triple<Long, String, Long> parse(String callBackData) {
        // Index 0 holds the command prefix that tryMatchCallBack checks. Indices 1 to 3 are game
        // id, choice and opponent id; data with fewer parts fails here.
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long counterPartUserId = Long.valueOf(split[3]);
        return Triple.of(gomokuId, confirm, counterPartUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Requiring "^" right after the command keeps other callbacks whose data only begins with
        // the same text from matching.
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/undo_jq";
    }

}
