/*
 * Nudges the opponent. The sender's running game in this chat is looked up; if there is none, the
 * user is told they are not in a game or that the game was destroyed after five idle minutes.
 * Otherwise the other player is mentioned by username.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoGameModel;
import com.brabevia.game_bot.models.UserModel;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("hurryGame_Go")
public class HurryGame extends BaseGoHandler implements GoHandler {

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        GoGameModel gameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }

        // getCounterPart is given the sender's id, so the mention goes to the other player, not
        // the sender.
        UserModel counterPart = gameModel.getCounterPart(userId);
        messageSender.send(messageSender.buildSend(String.format("@%s 快点吧，等得我花都谢了", counterPart.getUserName()), chatId.toString()));
    }

    @Override
    public String cmd() {
        return "/hurry_go";
    }
}
