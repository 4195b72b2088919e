/*
 * Handles /rich by listing the richest users. It asks AccountService for the top rankLimit users
 * plus the caller's position, and builds one line per user with a medal, a rank and the row from
 * buildLine. It then fills the RANK_MESSAGE template with the bot name, that list and the caller's
 * rank. In group chats the reply quotes the triggering message and uses the group's language;
 * other chats use the user's language. The message is sent as HTML with no common keyboard.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.BaseGame;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

/**
 * Rank 排行榜
 */

@Component
public class RankCommand extends BaseGame implements Game {

    /**
     * 机器人名称
     */
    @Value("${bot_name}")
    private String botName;

    /**
     * Number of rows requested from the ranking query; 20 unless the rank_limit property sets it.
     */
    @Value("${rank_limit:20}")
    private Integer rankLimit;

    @Autowired
    private AccountService accountService;

    /**
     * Fixed emoji per rank for ranks 1 to 5, with ranks 4 and 5 sharing the same one. Any rank not
     * in the map falls back to defaultMedal.
     */
    private static Map<Integer, String> medalMap = new HashMap<Integer, String>() {
        {
            put(1, "\uD83E\uDD47");
            put(2, "\uD83E\uDD48");
            put(3, "\uD83E\uDD49");
            put(4, "\uD83C\uDFC5");
            put(5, "\uD83C\uDFC5");
        }
    };

    /**
     * Emoji used for every rank without an entry in medalMap, that is rank 6 onward.
     */
    private static String defaultMedal = "\uD83C\uDF96";

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        return null;
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User user = update.getMessage().getFrom();

        Chat chat = update.getMessage().getChat();
        String chatType = chat.getType();
        Integer messageId = update.getMessage().getMessageId();

        Long userId = user.getId();

        Locale locale;
        // Group chats reply to the command message and use the group's language. Any other chat
        // type uses the sender's language, with LocaleUtil's default as fallback.
        if (ChatUtil.isGroupChat(chatType)) {
            responseMsg.setReplyToMessageId(messageId);
            locale = sysConfigService.getGroupLan(chat.getId(), LocaleUtil.getDefault());
        } else {
            locale = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());
        }

        // Left is the top list. Middle and right are zero-based positions, as the +1 below shows,
        // with right used only when middle is -1.
        Triple<List<UserRankModel>, Integer, Integer> listIntegerPair = accountService.queryRankAndYourRank(userId, rankLimit);

        List<UserRankModel> tops = listIntegerPair.getLeft();

        StringBuilder sb = new StringBuilder();

        // Rank is the list index plus one. Index 0 gets the rank 1 medal, and index 5 (rank 6)
        // gets defaultMedal.
        for (int i = 0; i < tops.size(); i++) {
            int rank = i + 1;
            String medal = medalMap.getOrDefault(rank, defaultMedal);
            sb.append(medal)
                    .append(rank)
                    .append(". ")
                    .append(tops.get(i).buildLine(true))
                    .append("\n");
        }

        // Middle 0 shows rank 1. Middle -1 gives 0, which switches to right, so right 41 shows
        // rank 42.
        int yourRank = listIntegerPair.getMiddle() + 1;
        if(Objects.equals(yourRank, 0)){
            yourRank = listIntegerPair.getRight() + 1;
        }

        responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.RANK_MESSAGE, locale),
                botName,
                sb,
                yourRank));

        // HTML parse mode means the template and each buildLine row are read as Telegram HTML.
        responseMsg.setParseMode("html");
        responseMsg.setDisableWebPagePreview(disableWebPreview);

        sender.send(responseMsg);
    }

    @Override
    protected boolean accept(String chatType) {
        return true;
    }

    @Override
    public String command() {
        return "/rich";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.RANK_NAME, locale);
    }

    /**
     * Needs non-empty text under 100 characters that starts with "/rich" followed by a space.
     */
    @Override
    public boolean tryMatch(String command) {
        if (StringUtils.isNotEmpty(command)
                && command.length() < 100
                && StringUtils.startsWith(command, command() + " ")) {

            return true;
        }

        return false;
    }

    /**
     * Returns the static HashMap itself rather than a copy, so changes made through it alter the
     * medals this command shows.
     */
    public static Map<Integer, String> getMedalMap() {
        return medalMap;
    }

    public static String getDefaultMedal() {
        return defaultMedal;
    }
}
