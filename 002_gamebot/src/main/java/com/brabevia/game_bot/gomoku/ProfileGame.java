/*
 * Replies to the profile command with the caller's gomoku record. The text starts with an
 * @username line when the user has one. Then comes one template filled with six figures per mode,
 * FREE first, then FORBID.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.models.GomokuScoreModel;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class ProfileGame extends BaseGomokuHandler implements GomokuHandler {
    @Override
    public String cmd() {
        return "/profile";
    }

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);
        User user = message.getFrom();
        Long userId = user.getId();
        // The score lookup is keyed only by user id; the chat id serves just for language and
        // where the reply goes.
        GomokuScoreModel scoreModel = gomokuScoreService.queryScoreInfo(userId);
        messageSender.send(messageSender.buildSend(profile(scoreModel, user, lang), chatId.toString(), messageId));
    }

    private String profile(GomokuScoreModel scoreModel, User user, Locale lang) {
        StringBuilder sb = new StringBuilder();
        // Blank or null usernames skip the mention line, so the template then begins the text.
        if (StringUtils.isNotBlank(user.getUserName())) {
            sb.append("@").append(user.getUserName()).append("\n");
        }
        // Argument order must match the template's slots. For each mode the order is degree,
        // score, total games, getWinCount with true, getWinCount with false, then win rate. The
        // first six values are FREE and the last six FORBID.
        sb.append(LanCode.PROFILE_TEMPLATE.stringify(lang,
                scoreModel.getDegree(ModeEnum.FREE, lang),
                scoreModel.getScore(ModeEnum.FREE),
                scoreModel.getTotalCount(ModeEnum.FREE),
                scoreModel.getWinCount(ModeEnum.FREE, true),
                scoreModel.getWinCount(ModeEnum.FREE, false),
                scoreModel.getWinRate(ModeEnum.FREE),
                scoreModel.getDegree(ModeEnum.FORBID, lang),
                scoreModel.getScore(ModeEnum.FORBID),
                scoreModel.getTotalCount(ModeEnum.FORBID),
                scoreModel.getWinCount(ModeEnum.FORBID, true),
                scoreModel.getWinCount(ModeEnum.FORBID, false),
                scoreModel.getWinRate(ModeEnum.FORBID)));
        return sb.toString();
    }
}
