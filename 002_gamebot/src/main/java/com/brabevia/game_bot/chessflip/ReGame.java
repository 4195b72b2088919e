/*
 * Handles the ChessFlip command that calls reNext on the sender's running game in the current
 * chat. If the sender has no running game there, it replies with a notice that no game was joined
 * or the game was destroyed after five idle minutes.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("reGame_ChessFlip")
public class ReGame extends BaseChessFlipHandler implements ChessFlipHandler{
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        // The lookup is keyed on both the sender and this chat, so a game the same user has
        // elsewhere is not found.
        ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",  chatId.toString(), messageId));
            return;
        }

        gameModel.reNext(messageSender);
    }

    @Override
    public String cmd() {
        return "/re_cf";
    }
}
