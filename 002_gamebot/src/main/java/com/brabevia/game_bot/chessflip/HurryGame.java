/*
 * Handles /hurry_cf. It finds the sender's running game in this chat and posts a message that
 * mentions the opponent by user name, nudging them to move. The game itself is left unchanged.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.models.UserModel;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("hurryGame_ChessFlip")
public class HurryGame extends BaseChessFlipHandler implements ChessFlipHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();


        ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);

        if (Objects.isNull(gameModel)) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                    chatId.toString(), messageId));
            return;
        }

        // getCounterPart is given the sender's id, so the mention goes to the other player. The
        // nudge is sent without a reply-to id, unlike the error reply above.
        UserModel counterPart = gameModel.getCounterPart(userId);

        messageSender.send(messageSender.buildSend(String.format("@%s 快点吧，等得我花都谢了", counterPart.getUserName()),
                chatId.toString()));
    }

    @Override
    public String cmd() {
        return "/hurry_cf";
    }
}
