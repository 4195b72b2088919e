/*
 * Handles typed moves in a Go game. tryMatch strips a trailing @botName and accepts text that
 * PositionModel can parse as a board position. execute finds the sender's running game in that
 * chat and hands the parsed position to the game model. execute reads the botName field, so
 * registerBotName must have run first.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoGameModel;
import com.brabevia.game_bot.gogame.model.PositionModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component(value = "actionGame_Go")
public class ActionGame extends BaseGoHandler implements GoHandler {

    @Override
    public boolean tryMatch(String botName, String text) {
        // substringBeforeLast returns the whole text when the @botName suffix is absent, so bare
        // text and text with the mention reduce to the same string.
        String realCommand = StringUtils.substringBeforeLast(text, "@" + botName);
        return PositionModel.isUiParsable(realCommand);
    }

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        String text = message.getText();
        text = StringUtils.substringBeforeLast(text, "@" + botName);
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        GoGameModel gameModel = goGameService.queryRunningByPlayerUserId(userId, chatId);
        // With no running game, the sender gets a notice that they have not joined a game or that
        // it was removed after five idle minutes.
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁",
                    chatId.toString(), messageId));
            return;
        }
        gameModel.next(PositionModel.parseFromUi(text), userId, messageSender, messageId);
    }

    @Override
    public String cmd() {
        return null;
    }
}
