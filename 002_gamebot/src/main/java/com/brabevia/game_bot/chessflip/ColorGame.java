/*
 * Handles the /color_cf command, matched by the default exact cmd@botName check. It finds the
 * sender's running chess-flip game in this chat and asks it to switch board colors, replying when
 * that succeeds. With no running game it sends the not-joined-or-expired notice; when switchColor
 * returns false, no reply is sent.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("colorGame_ChessFlip")
public class ColorGame extends BaseChessFlipHandler implements ChessFlipHandler {
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }
        // switchColor both performs the switch and reports success; a false result is silent.
        if (gameModel.switchColor()) {
            messageSender.send(messageSender.buildSend("棋盘颜色切换成功", chatId.toString(), messageId));
        }
    }

    @Override
    public String cmd() {
        return "/color_cf";
    }
}
