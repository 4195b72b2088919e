/*
 * Handles /color_go. It finds the sender's running game in this chat and replies with the
 * not-joined-or-expired notice when there is none. Otherwise it asks the game to switch its board
 * colour and confirms only when switchColor reports success.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoGameModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component(value = "colorGame_Go")
public class ColorGame extends BaseGoHandler implements GoHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        GoGameModel gameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                    chatId.toString(), messageId));
            return;
        }
        // A false result sends no reply at all, so the user sees nothing.
        if (gameModel.switchColor()) {
            messageSender.send(messageSender.buildSend("棋盘颜色切换成功",
                    chatId.toString(), messageId));
        }
    }

    @Override
    public String cmd() {
        return "/color_go";
    }
}
