/*
 * Replies to the profile command with the sender's score record. The record is looked up by user
 * id alone, so the result does not depend on the chat.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.reversi.models.ReversiScoreModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * /profile_hb
 */
@Component("profileGame_reversi")
public class ProfileGame extends BaseReversiHandler implements ReversiHandler {


    /**
     * Holds four placeholders, filled in order with degree, score, total count and win rate.
     */
    private static final String template = "🎯 您的 ReversiGame 战绩\n\n・段位：%s\n・积分：%s\n・总局数：%s\n・总胜率：%s";

    @Override
    public String cmd() {
        return "/profile_hb";
    }

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        User user = message.getFrom();
        Long userId = user.getId();

        ReversiScoreModel scoreModel = reversiScoreService.queryScoreInfo(userId);

        messageSender.send(messageSender.buildSend(profile(scoreModel, user), chatId.toString(), messageId));
    }

    private String profile(ReversiScoreModel scoreModel, User user) {

        // isBlank is true for a null, empty or whitespace-only name, so none of these produces a
        // lone "@".
        if (StringUtils.isBlank(user.getUserName())) {
            return String.format(template, scoreModel.getDegree(), scoreModel.getScore(), scoreModel.getTotalCount(), scoreModel.getWinRate());
        }

        return "@" + user.getUserName() + "\n" + String.format(template, scoreModel.getDegree(), scoreModel.getScore(), scoreModel.getTotalCount(), scoreModel.getWinRate());
    }
}
