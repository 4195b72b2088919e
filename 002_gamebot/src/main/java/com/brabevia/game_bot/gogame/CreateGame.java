/*
 * Creates a waiting game of size() by size() for the sender in this chat. It refuses when the
 * sender already has a waiting game or is playing one. The default board is 19, and subclasses
 * override size() and cmd() for other sizes.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoGameModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component(value = "createGame_Go_19x19")
public class CreateGame extends BaseGoHandler implements GoHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        // The waiting check comes first, so a user with both kinds of game gets the
        // duplicate-creation reply.
        GoGameModel goWaitGameModel = goGameService.queryWaitByUserId(userId, chatId);
        if (goWaitGameModel != null) {
            messageSender.send(messageSender.buildSend("您已创建游戏，不能重复创建",
                    chatId.toString(), messageId));
            return;
        }
        GoGameModel goRunningGameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);
        if (goRunningGameModel != null) {
            messageSender.send(messageSender.buildSend("您正在进行游戏，不能创建",
                    chatId.toString(), messageId));
            return;
        }

        goGameService.createGame(userId, chatId, size());
        messageSender.send(messageSender.buildSend("游戏创建成功，等待玩家加入游（5分钟内有效）",
                chatId.toString(), messageId));
    }

    /**
     * Hook read once per creation; its value goes unchanged to createGame.
     */
    protected int size() {
        return 19;
    }

    @Override
    public String cmd() {
        return "/create_go_19x19";
    }
}
