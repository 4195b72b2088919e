/*
 * Replies to /profile_jq with the caller's record, read from chessFlipScoreService and filled into
 * a fixed text template.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipScoreModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("profileGame_ArmyChessFlip")
public class ProfileGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {

    /**
     * The four placeholders are filled in order with degree, score, total count and win rate as
     * the score model returns them; no rounding happens here.
     */
    private static final String template = "🎯 您的 ArmyChessFlip 战绩\n\n・军衔：%s\n・积分：%s\n・总局数：%s\n・总胜率：%s";

    @Override
    public String cmd() {
        return "/profile_jq";
    }

    @Override
    public void execute(Update update) {
        // 获取消息
        final Message message = update.getMessage();
        final Integer messageId = message.getMessageId();
        final Long chatId = message.getChatId();
        final User user = message.getFrom();
        final Long userId = user.getId();
        // 读取积分信息 score
        final ArmyChessFlipScoreModel scoreModel = chessFlipScoreService.queryScoreInfo(userId);
        // 发送消息
        messageSender.send(messageSender.buildSend(profile(scoreModel, user), chatId.toString(), messageId));
    }

    private String profile(ArmyChessFlipScoreModel scoreModel, User user) {
        if (StringUtils.isBlank(user.getUserName())) {
            return String.format(template, scoreModel.getDegree(), scoreModel.getScore(), scoreModel.getTotalCount(),
                    scoreModel.getWinRate());
        } else {
            return "@" + user.getUserName() + "\n" + String.format(template, scoreModel.getDegree(), scoreModel.getScore(), scoreModel.getTotalCount(),
                    scoreModel.getWinRate());
        }
    }
}
