/*
 * Answers /profile_cf with the sender's ChessFlip record. The record is looked up by user id
 * alone, with no chat involved, and sent as a reply in the current chat.
 */
package com.brabevia.game_bot.chessflip;

import com.brabevia.game_bot.chessflip.models.ChessFlipScoreModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("profileGame_ChessFlip")
public class ProfileGame extends BaseChessFlipHandler implements ChessFlipHandler {
    /**
     * Four placeholders are filled in order with degree, score, total count and win rate. Each
     * uses %s, so the value's own string form decides the text.
     */
    private static final String template = "🎯 您的 ChessFlip 战绩\n\n・段位：%s\n・积分：%s\n・总局数：%s\n・总胜率：%s";


    @Override
    public String cmd() {
        return "/profile_cf";
    }


    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        ChessFlipScoreModel scoreModel = chessFlipScoreService.queryScoreInfo(userId);
        messageSender.send(messageSender.buildSend(profile(scoreModel, user), chatId.toString(), messageId));
    }


    private String profile(ChessFlipScoreModel scoreModel, User user) {
        // Senders without a user name get the bare record. Otherwise an @mention line goes in
        // front, e.g. user name "abc" yields "@abc", a newline, then the record.
        if (StringUtils.isBlank(user.getUserName())) {
            return String.format(template, scoreModel.getDegree(),
                    scoreModel.getScore(),
                    scoreModel.getTotalCount(),
                    scoreModel.getWinRate());
        }

        return "@" + user.getUserName() + "\n"
                + String.format(template, scoreModel.getDegree(),
                scoreModel.getScore(),
                scoreModel.getTotalCount(),
                scoreModel.getWinRate());
    }
}
