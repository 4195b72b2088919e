/*
 * Runs a two-step undo request for ChessFlip. The command posts a prompt to the sender's opponent
 * with inline buttons whose callback data carries the game id and the opponent's id. The button
 * press comes back through executeCallBack. It is acted on only within 20 seconds of the prompt,
 * only from that opponent, and only while the same game is still running; choosing cancel just
 * deletes the prompt.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.enums.ChessFlipGameStatus;
import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.models.UserModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("undoGame_ChessFlip")
public class UndoGame extends BaseChessFlipHandler implements ChessFlipHandler {
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        ChessFlipGameModel reversiGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (reversiGameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",  chatId.toString(), messageId));
            return;
        }

        // The game id and opponent id are encoded into the buttons, so the callback can check both
        // without any stored state.
        Long gomokuId = reversiGameModel.getId();

        UserModel counterPartUser = reversiGameModel.getCounterPart(userId);
        Long counterPartUserId = counterPartUser.getUserId();

        String atUserName = "@" + counterPartUser.getUserName();

        messageSender.send(messageSender.buildSend(String.format("%s 对手触发了悔棋指令，是否允许(按钮 20s 内有效，超时默认不允许)", atUserName),  chatId.toString(), buildUndoGameKeyBord(gomokuId, counterPartUserId)));
    }

    @Override
    public void executeCallBack(Update update) {
        CallbackQuery callbackQuery = update.getCallbackQuery();
        Message message = callbackQuery.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        // Telegram message dates are in seconds, hence the factor of 1000. For example, a prompt
        // dated 1000 s and pressed at 1025 s gives 25000 ms, which is over the 20000 limit, so the
        // prompt is deleted and the press ignored.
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

        // Only the opponent named in the callback data may answer. Anyone else gets a popup answer
        // and the prompt stays up.
        if (!callBackUserId.equals(counterPartUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }

        // The cancel choice deletes the prompt and leaves the game untouched.
        if ("取消".equals(confirmValue)) {
            messageSender.deleteMessage(chatId, messageId);
            return;
        }

        // Reloading by the responder's id and checking both the id and RUNNING status rejects a
        // button left over from a game that has since ended or been replaced.
        ChessFlipGameModel reversiGameModel = reversiGameService.queryRunningByPlayerUserId(callBackUserId, chatId);
        if (reversiGameModel == null || !gomokuId.equals(reversiGameModel.getId())
                || reversiGameModel.getStatus() != ChessFlipGameStatus.RUNNING) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }

        reversiGameModel.undoGame(counterPartUserId, messageSender, messageId);

    }

    // callback data: cmd^gameId^confirm^counterPartUserId
    private Triple<Long, String, Long> parse(String callBackData) {
        // StringUtils.split merges adjacent separators, so an empty field would shift the later
        // indexes. Index 0 holds the command prefix and is skipped.
        String[] split = StringUtils.split(callBackData, "^");

        Long gomokuId = Long.valueOf(split[1]);
        String confirm = split[2];
        Long counterPartUserId = Long.valueOf(split[3]);

        return Triple.of(gomokuId, confirm, counterPartUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Matches only callbacks whose data begins with the command followed by the separator,
        // such as /undo_cf^ and then the fields.
        return StringUtils.startsWith(callBackData, cmd() + "^");
    }

    @Override
    public String cmd() {
        return "/undo_cf";
    }
}
