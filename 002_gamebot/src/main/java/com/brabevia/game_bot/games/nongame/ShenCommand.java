/*
 * Builds the leaderboard reply for "/shen" in any chat type. extraProcess fetches two ranked user
 * lists from userService: this week's top winners and all-time top winners. Each list is rendered
 * with buildRankInfo, and both are filled into the HTML template together with the configured bot
 * name. In group chats the reply is threaded under the triggering message, and it is sent with
 * parse mode html and the inherited web-preview setting.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.BaseGame;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.ChatUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

@Component
public class ShenCommand extends BaseGame implements Game {
    @Value("${bot_name}")
    private String botName;
    /**
     * The three %s slots take, in order, botName, the weekly list and the all-time list; the <b>
     * opened here closes only at the very end, so the whole text is bold and needs parse mode
     * html.
     */
    private String message = "🏆<b>%s封神榜🏆\n\n周榜单\n" +
            "%s\n" +
            "历史榜单\n" +
            "%s\n" +
            "🔹榜单由玩家有效参与游戏结算产生每分钟统计一次\n" +
            "🔹榜单每五分钟更新一次，显示玩家历史总胜场</b>";

    /**
     * Ranks 1 to 5 have their own entries here; any other rank falls back to defaultMedal through
     * getOrDefault.
     */
    private Map<Integer, String> medalMap = new HashMap<Integer, String>() {
        {
            put(1, "🥇");
            put(2, "🥈");
            put(3, "🥉");
            put(4, "🏅");
            put(5, "🏅");
        }
    };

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
        String chatType = update.getMessage().getChat().getType();
        Integer messageId = update.getMessage().getMessageId();
        // Only group chats get reply-to threading; other chat types receive a plain message.
        if (ChatUtil.isGroupChat(chatType)) {
            responseMsg.setReplyToMessageId(messageId);
        }
        List<UserModel> topWinUsersOfThisWeek = userService.getTopWinUsersOfThisWeek();
        List<UserModel> topWinUsersOfHistory = userService.getTopWinUsers();
        responseMsg.setText(String.format(message, botName, buildRankInfo(topWinUsersOfThisWeek),
                buildRankInfo(topWinUsersOfHistory)));
        responseMsg.setParseMode("html");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        sender.send(responseMsg);
    }

    private String buildRankInfo(List<UserModel> topWinUsers) {
        StringBuilder sbOfHistory = new StringBuilder();
        // Each line is medal, rank number, a dot, then the user's buildShenLine text; the 7th
        // user, for example, gives defaultMedal followed by "7." and that text. An empty list
        // yields an empty string, leaving that section blank.
        for (int i = 0; i < topWinUsers.size(); i++) {
            UserModel userModel = topWinUsers.get(i);
            int rank = i + 1;
            String medal = medalMap.getOrDefault(rank, defaultMedal);
            sbOfHistory.append(medal);
            sbOfHistory.append(rank);
            sbOfHistory.append(".");
            sbOfHistory.append(userModel.buildShenLine());
            sbOfHistory.append("\n");
        }
        return sbOfHistory.toString();
    }

    @Override
    protected boolean accept(String chatType) {
        // Returns true for every chat type.
        return true;
    }

    @Override
    protected void setRejectInfo(SendMessage responseMsg) {

    }

    @Override
    public String command() {
        return "/shen";
    }

    @Override
    public String cmdDesc() {
        return "封神榜";
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow "/shen" and the whole text must be under 100 chars; bare "/shen"
        // returns false here.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
