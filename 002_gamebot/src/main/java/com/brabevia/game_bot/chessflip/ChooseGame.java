/*
 * Handles the black/red choice button that BaseChessFlipHandler builds as
 * /choose^gameId^color^userId. It rejects buttons that have expired and clicks by anyone other
 * than the user the button was made for. It then loads the game by id, starts it with the chosen
 * color and deletes the button message. It only reacts to callbacks, since tryMatch is false for
 * text.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("chooseGame_ChessFlip")
public class ChooseGame extends BaseChessFlipHandler implements ChessFlipHandler {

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
        // parse throws if the data has fewer than four ^-separated parts or if an id is not
        // numeric.
        Triple<Long , String, Long> parse = parse(data);

        Long gomokuId = parse.getLeft();
        String color = parse.getMiddle();
        Long  joinUserId= parse.getRight();
        // message.getDate is in seconds, so it is scaled to milliseconds; for example, a button
        // sent at 1000 s and clicked at 1021000 ms gives 21000 > 20000, so it is expired and its
        // message deleted.
        if (System.currentTimeMillis() - 1000L * message.getDate() > 20000) {
            messageSender.answer(messageSender.buildAnswer("选项已过期", callbackQueryId));
            messageSender.deleteMessage(chatId, messageId);
            return;
        }
        // Only the user id stored in the button may choose; other users get an answer and the
        // message stays.
        if (!callBackUserId.equals(joinUserId)) {
            messageSender.answer(messageSender.buildAnswer("雨女无瓜", callbackQueryId));
            return;
        }

        ChessFlipGameModel gameModel = reversiGameService.queryById(gomokuId);
        // A missing game is answered and returns before the delete, so the button message stays in
        // place.
        if (gameModel == null) {
            messageSender.answer(messageSender.buildAnswer("当前对局游戏不存在", callbackQueryId));
            return;
        }
        gameModel.startGame(joinUserId, color, messageSender, callbackQueryId);
        // The button message is removed only after startGame has been called.
        messageSender.deleteMessage(chatId, messageId);
    }

    private Triple<Long , String, Long> parse(String callBackData) {
        // split[0] is the /choose prefix; StringUtils.split treats adjacent separators as one and
        // drops empty tokens, so an empty field would shift the indices.
        String[] split = StringUtils.split(callBackData, "^");
        Long gomokuId = Long.valueOf(split[1]);
        String color = split[2];
        Long  joinUserId= Long.valueOf(split[3]);
        return Triple.of(gomokuId, color, joinUserId);
    }

    @Override
    public boolean tryMatchCallBack(String botName, String callBackData) {
        // Matches on the cmd plus ^ prefix, so callbacks from other commands such as /join_cf are
        // not taken.
        return StringUtils.startsWith(callBackData, this.cmd() + "^");
    }

    @Override
    public boolean tryMatch(String botName, String text) {
        return false;
    }

    @Override
    public String cmd() {
        return "/choose";
    }
}
