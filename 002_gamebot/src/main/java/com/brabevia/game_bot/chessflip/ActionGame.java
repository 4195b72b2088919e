/*
 * Handles plain-text moves in a chess-flip game. Any message that parses as a step or a flip,
 * after a trailing @botName is stripped, goes to the sender's running game in that chat, which
 * applies it through next. cmd returns null, so matching relies on the overridden tryMatch rather
 * than the default command comparison.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.chessflip.models.FlipModel;
import com.brabevia.game_bot.chessflip.models.StepModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("actionGame_ChessFlip")
public class ActionGame extends BaseChessFlipHandler implements ChessFlipHandler {

    @Override
    public boolean tryMatch(String botName, String text) {
        // substringBeforeLast returns the text unchanged when the @botName suffix is absent, so
        // both plain and addressed moves match.
        String realCommand = StringUtils.substringBeforeLast(text, "@" + botName);
        return StepModel.isParsable(realCommand) || FlipModel.isParsable(realCommand);
    }

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        String text = message.getText();
        text = StringUtils.substringBeforeLast(text, "@" + botName);
        // Checks the parse again using the registered botName and returns silently for text that
        // is neither form.
        if (!StepModel.isParsable(text) && !FlipModel.isParsable(text)) {
            return;
        }
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();
        // The lookup is by player and chat, so a user's running game in another chat is not found
        // here.
        ChessFlipGameModel gameModel = reversiGameService.queryRunningByPlayerUserId(userId, chatId);
        if (gameModel == null) {
            messageSender.send(messageSender.buildSend("您尚未加入任何一局游戏，或您所在的棋局由于超过5分钟无人操作，已被销毁", chatId.toString(), messageId));
            return;
        }
        // next receives the stripped move text, the player, the sender and the message id to reply
        // to.
        gameModel.next(text, userId, messageSender, messageId);
    }

    @Override
    public String cmd() {
        return null;
    }
}
