/*
 * Builds the global leaderboard for /rank_jq. It fetches the top scores, loads the matching users
 * in one batch and counts how many players rank ahead of the caller. It then renders an HTML list
 * in which the first three entries use buidRankNameTop3 and the rest use buidRankName, with a rule
 * line between them. Each stage is timed and logged in milliseconds.
 */
package com.brabevia.game_bot.armychessflip;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipScoreModel;
import com.brabevia.game_bot.models.UserModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("rankGame_ArmyChessFlip")
public class RankGame extends BaseChessFlipHandler implements ArmyChessFlipHandler {
    private static final Logger log = LoggerFactory.getLogger(RankGame.class);
    /**
     * Keys are 1-based ranks: ranks 1 to 3 get gold, silver and bronze, ranks 4 and 5 a sports
     * medal, and every later rank falls back to DEFAULT_MEDAL through getOrDefault.
     */
    private static final Map<Integer, String> MEDAL_MAP = new HashMap<Integer, String>() {{
        put(1, "🥇");
        put(2, "🥈");
        put(3, "🥉");
        put(4, "🏅");
        put(5, "🏅");
    }};
    /**
     * Used both as the query size and, at class initialization, inside the text of
     * MESSAGE_TEMPLATE.
     */
    private static final int limit = 40;
    private static final String DEFAULT_MEDAL = "🎖";
    /**
     * The placeholders are the title, the rendered list and the caller's 1-based rank.
     */
    private static final String MESSAGE_TEMPLATE = "<b>🏆%s 军棋翻翻棋全球排行榜：\n\n%s\n🔹榜单由所有玩家积分进行排名并显示等级最高的前" + limit + "名玩家\n🔹您的排名：%s名</b>";

    @Override
    public void execute(Update update) {
        final Message message = update.getMessage();
        final Integer messageId = message.getMessageId();
        final Long chatId = message.getChatId();

        long l1 = System.currentTimeMillis();
        final List<ArmyChessFlipScoreModel> topScores = chessFlipScoreService.queryTopScores(limit);
        long l2 = System.currentTimeMillis();
        log.info("耗时1 = {} ms", l2 - l1);

        final List<Long> userIdsOfFree = topScores.stream()
                .map(ArmyChessFlipScoreModel::getUserId)
                .collect(Collectors.toList());
        // 使用Set去重，批量查询用户信息
        final Set<Long> userIds = new HashSet<>();
        userIds.addAll(userIdsOfFree);
        final Map<Long, UserModel> userModelMap = userService.queryUsers(Lists.newArrayList(userIds)).stream()
                .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));

        long l4 = System.currentTimeMillis();
        log.info("耗时2 = {} ms", l4 - l2);

        final User user = message.getFrom();
        final Long userId = user.getId();
        // Counts the players ahead of the caller; adding 1 later turns 0 into first place.
        final int rankOfFree = chessFlipScoreService.countPlayersBefore(userId);

        long l5 = System.currentTimeMillis();
        log.info("耗时4 = {} ms", l5 - l4);
        final StringBuilder sbFree = new StringBuilder();

        // 前三名特殊处理
        for (int i = 0; i < topScores.size() && i <= 2; i++) {
            ArmyChessFlipScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL))
                    .append(i + 1)
                    .append(". ")
                    .append(scoreModel.buidRankNameTop3(userModel));
        }
        // The rule line is appended even when there are three or fewer entries.
        sbFree.append("━━━━━━━━━━━━━━━").append("\n");
        // 其他名次处理
        for (int i = 3; i < topScores.size(); i++) {
            ArmyChessFlipScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL))
                    .append(i + 1)
                    .append(". ")
                    .append(scoreModel.buidRankName(userModel));
            // Adds an extra newline after every fifth rank: i = 4 is rank 5, so a break follows
            // ranks 5, 10, 15 and so on.
            if ((i + 1) % 5 == 0) {
                sbFree.append("\n");
            }
        }

        // 使用模板生成消息
        final String format = String.format(MESSAGE_TEMPLATE,
                "ChessFlip",
                sbFree,
                rankOfFree + 1);

        long l7 = System.currentTimeMillis();
        log.info("耗时6 = {} ms", l7 - l5);

        // html parse mode is needed for the <b> tag in the template.
        messageSender.send(messageSender.buildSend(format, chatId.toString(), messageId, "html", false, null));

        long l8 = System.currentTimeMillis();
        log.info("耗时7 = {} ms", l8 - l7);
    }

    @Override
    public String cmd() {
        return "/rank_jq";
    }
}
