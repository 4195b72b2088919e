/*
 * Replies with two win leaderboards, one for the current week and one for all time. In a group
 * chat, extraProcess uses the group's language and replies to the triggering message; otherwise it
 * uses the sender's language. It then fills RANK_WIN_MESSAGE with the bot name and both ranked
 * lists. buildRankInfo turns each list into one medal-prefixed line per user, in the order
 * userService returns them.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.BaseGame;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

/**
 * 神
 */
@Component
public class ShenCommand extends BaseGame implements Game {

    /**
     * Injected from the bot_name property and passed as the first format argument of the
     * leaderboard text.
     */
    @Value("${bot_name}")
    private String botName;

    // 奖牌映射表
    private Map<Integer, String> medalMap  = new HashMap<Integer, String>() {
        {
            // Ranks 1 to 3 get gold, silver and bronze, and ranks 4 and 5 share one medal. Any
            // rank without a key falls back to defaultMedal.
            put(1, "🥇");

            put(2, "🥈");

            put(3, "🥉");

            put(4, "🏅");

            put(5, "🏅");

        }

    };

    private String defaultMedal = "🎖";


    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        return null;
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Chat chat = update.getMessage().getChat();
        String chatType = chat.getType();

        Integer messageId = update.getMessage().getMessageId();

        Locale locale;

        // Only group chats reply to the command message; in a private chat the leaderboard is sent
        // without a reply reference.
        if (ChatUtil.isGroupChat(chatType)) {
            // 如果是群聊
            // 回复指定消息
            responseMsg.setReplyToMessageId(messageId);

            // 群组语言
            locale = sysConfigService.getGroupLan(chat.getId(), LocaleUtil.getDefault());
        } else {
            // 个人语言
            User user = update.getMessage().getFrom();
            Long userId = user.getId();
            locale = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());
        }

        List<UserModel> topWinUsersOfThisWeek = userService.getTopWinUsersOfThisWeek();
        List<UserModel> topWinUsersOfHistory = userService.getTopWinUsers();

        // The format arguments go in this order: bot name, weekly list, all-time list. The
        // message's placeholders receive them in that order.
        responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.RANK_WIN_MESSAGE, locale), botName, buildRankInfo(topWinUsersOfThisWeek), buildRankInfo(topWinUsersOfHistory)));

        // 设置解析模式为 HTML
        responseMsg.setParseMode("html");
        // HTML parse mode applies to the whole text, including the user lines built by
        // buildShenLine.
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        sender.send(responseMsg);
    }


    /**
     * Rank is the list index plus one. For example, the second user gets "🥈2." followed by
     * buildShenLine(true) and a newline, and the sixth gets "🎖6.". An empty list yields an empty
     * string.
     */
    private String buildRankInfo(List<UserModel> topWinUsers) {
        StringBuilder sbOfHistory = new StringBuilder();
        for (int i = 0; i < topWinUsers.size(); i++) {

            UserModel userModel = topWinUsers.get(i);
            int rank = i + 1;
            // 默认奖牌
            String medal = medalMap.getOrDefault(rank, defaultMedal);

            sbOfHistory.append(medal);
            sbOfHistory.append(rank);
            sbOfHistory.append(".");
            sbOfHistory.append(userModel.buildShenLine(true));
            sbOfHistory.append("\n");

        }
        return sbOfHistory.toString();
    }

    /**
     * Returning true lets /victory run in both group and private chats; the language and reply
     * choice are made in extraProcess.
     */
    @Override
    protected boolean accept(String chatType) {
        // 不区分是否为群聊还是单聊
        return true;
    }

    @Override
    public String command() {
        return "/victory";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.RANK_WIN_NAME, locale);
    }

    @Override
    public boolean tryMatch(String command) {
        // Input must be non-empty, shorter than 100 chars and start with "/victory " including the
        // space; a bare "/victory" is not matched here.
        if (
                StringUtils.isNotEmpty(command)
                        && command.length() < 100
                        && StringUtils.startsWith(command, command() + " ")
        ) {
            return true;
        }

        return false;
    }
}
