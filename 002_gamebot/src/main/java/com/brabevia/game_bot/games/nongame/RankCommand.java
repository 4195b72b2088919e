/*
 * Handles /rank in any chat type and replies with a leaderboard and the caller's position.
 * extraProcess asks AccountService for the top entries, limited by rankLimit, plus two position
 * values for the caller. It builds one medal-prefixed line per entry and sends the result as HTML.
 * In group chats the reply is attached to the user's command message.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.BaseGame;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.ChatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

@Component
public class RankCommand extends BaseGame implements Game {

    @Value("${bot_name}")
    private String botName;

    /**
     * Size limit passed to the leaderboard query; it falls back to 20 when the rank_limit property
     * is absent.
     */
    @Value("${rank_limit:20}")
    private Integer rankLimit;

    @Autowired
    private AccountService accountService;

    private String message = "<b>🏆%s超级富豪排行榜：\n\n%s\n🔹榜单由所有玩家积分进行排名并显示积分最多的20名\n🔹榜单每五分钟更新一次\n🔹您当前的排名：%s</b>";

    /**
     * Ranks 1 to 5 have their own medals; any other rank uses defaultMedal.
     */
    private Map<Integer, String> medalMap = new HashMap<Integer, String>() {{
        put(1, "🥇");
        put(2, "🥈");
        put(3, "🥉");
        put(4, "🏅");
        put(5, "🏅");
    }};

    private String defaultMedal = "🎖";

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {

    }

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid) {
        return null;
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User user = update.getMessage().getFrom();
        String chatType = update.getMessage().getChat().getType();
        Integer messageId = update.getMessage().getMessageId();
        if (ChatUtil.isGroupChat(chatType)) {
            responseMsg.setReplyToMessageId(messageId);
        }
        Long id = user.getId();
        // Left is the ordered top list; the middle and right values are each shifted by one below
        // to give the displayed rank.
        Triple<List<UserRankModel>, Integer, Integer> rankInfo = accountService.queryRankAndYourRank(id, rankLimit);

        List<UserRankModel> tops = rankInfo.getLeft();
        StringBuilder sb = new StringBuilder();
        // The rank is the list index plus one; for example, index 5 prints "🎖6. " followed by that
        // entry's buildLine text.
        for (int i = 0; i < tops.size(); i++) {
            int rank = i + 1;
            String medal = medalMap.getOrDefault(rank, defaultMedal);
            sb.append(medal).append(rank).append(". ")
                    .append(tops.get(i).buildLine()).append("\n");
        }
        // When the middle value is -1 the sum is 0, so the right value is used instead; for
        // example, middle -1 and right 41 show rank 42.
        Integer yourRank = rankInfo.getMiddle() + 1;
        if (Objects.equals(yourRank, 0)) {
            yourRank = rankInfo.getRight() + 1;
        }
        responseMsg.setText(String.format(message, botName, sb, yourRank));
        responseMsg.setParseMode("html");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        sender.send(responseMsg);
    }

    /**
     * Accepting every chat type lets the command run in both private and group chats.
     */
    @Override
    protected boolean accept(String chatType) {
        return true;
    }

    @Override
    protected void setRejectInfo(SendMessage responseMsg) {

    }

    @Override
    public String command() {
        return "/rank";
    }

    @Override
    public String cmdDesc() {
        return "排行";
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow "/rank", so the bare command is not matched, and text of 100
        // characters or more is ignored.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
