/*
 * Handles the /create_cf command. It refuses when the sender already has a waiting game or is a
 * player in a running game in this chat. Otherwise it creates a waiting game and confirms. Every
 * outcome is sent as a reply to the command message.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("createGame_ChessFlip")
public class CreateGame extends BaseChessFlipHandler implements ChessFlipHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        // The waiting check runs first, so a user who has both a waiting and a running game gets
        // the duplicate-creation message rather than the running-game one.
        ChessFlipGameModel gomokuWaitGameModel = reversiGameService.queryWaitByUserId(userId, chatId);
        if (Objects.nonNull(gomokuWaitGameModel)) {
            messageSender.send(messageSender.buildSend("您已创建游戏，不能重复创建",
                    chatId.toString(), messageId));
            return;
        }

        ChessFlipGameModel gomokuRunningGameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (Objects.nonNull(gomokuRunningGameModel)) {
            messageSender.send(messageSender.buildSend("您正在进行游戏，不能创建",
                    chatId.toString(), messageId));
            return;
        }

        // Reached only when neither lookup found a game. The confirmation comes after creation, so
        // it is not sent if createGame throws.
        reversiGameService.createGame(userId, chatId);

        messageSender.send(messageSender.buildSend("游戏创建成功，等待玩家加入游（5分钟内有效）",
                chatId.toString(), messageId));
    }

    @Override
    public String cmd() {
        return "/create_cf";
    }


}
