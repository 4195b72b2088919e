/*
 * Replies with the sender's Go record. The score model for the user's id is formatted into a fixed
 * template showing rank, score, game count and win rate, and the reply quotes the command message.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.gogame.model.GoScoreModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("profileGame_Go")
public class ProfileGame extends BaseGoHandler implements GoHandler {

    /**
     * The four %s slots are filled in order with degree, score, total count and win rate, each
     * through String.format's string conversion.
     */
    private static final String template = "🎯 您的 GoGame 战绩\n\n・段位：%s\n・积分：%s\n・总局数：%s\n・总胜率：%s";

    @Override
    public String cmd() {
        return "/profile_go";
    }

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        User user = message.getFrom();
        Long userId = user.getId();

        GoScoreModel scoreModel = goScoreService.queryScoreInfo(userId);
        messageSender.send(messageSender.buildSend(this.profile(scoreModel, user), chatId.toString(), messageId));
    }

    private String profile(GoScoreModel scoreModel, User user) {

        // A missing or blank username gets the bare text. Otherwise an "@username" line is
        // prefixed so the user is mentioned.
        if (StringUtils.isBlank(user.getUserName())) {
            return String.format(template, scoreModel.getDegree(), scoreModel.getScore(), scoreModel.getTotalCount(), scoreModel.getWinRate());
        }

        return new StringBuilder()
                .append("@").append(user.getUserName()).append("\n")
                .append(String.format(template, scoreModel.getDegree(), scoreModel.getScore(), scoreModel.getTotalCount(), scoreModel.getWinRate()))
                .toString();
    }

}
