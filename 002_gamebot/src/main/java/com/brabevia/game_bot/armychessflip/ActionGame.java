/*
 * Routes move text from a chat message to the sender's running game. tryMatch strips a trailing
 * "@botName" and accepts text that either StepModel or FlipModel can parse. execute runs the same
 * check again and looks up the running game for the sender in this chat. It passes the stripped
 * text to that game's next method, or replies that no game was found.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.armychessflip.models.FlipModel;
import com.brabevia.game_bot.armychessflip.models.StepModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("actionGame_ArmyChessFlip")
public class ActionGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {
    
    @Override
    public boolean tryMatch(String botName, String text) {
        // substringBeforeLast returns the whole text when the mention is absent, so a bare command
        // and one addressed to this bot both reach the parsers.
        String realCommand = StringUtils.substringBeforeLast(text, "@" + botName);
        return StepModel.isParsable(realCommand) || FlipModel.isParsable(realCommand);
    }
    
    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        String text = message.getText();
        String withoutAtText = StringUtils.substringBeforeLast(text, "@" + botName);
        // This repeats the match check using the registered botName field instead of the argument,
        // so execute stays correct even if called without tryMatch.
        if (!StepModel.isParsable(withoutAtText) && !FlipModel.isParsable(withoutAtText)) {
            return;
        }
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        
        ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }
        gameModel.next(withoutAtText, userId, messageSender, messageId);
    }
    
    @Override
    public String cmd() {
        // No fixed command exists for moves, so the default exact-match tryMatch is unusable here
        // and is overridden above.
        return null;
    }
}
