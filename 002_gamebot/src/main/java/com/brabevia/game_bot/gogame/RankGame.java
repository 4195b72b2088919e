/*
 * Builds the global Go leaderboard. Top scores are fetched, their users are loaded in one batch
 * and keyed by user id, and the caller's rank comes from the number of players ahead of them. The
 * lines are assembled into an HTML message sent as a reply, with the duration of each stage
 * logged.
 */
package com.brabevia.game_bot.gogame;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.gogame.model.GoScoreModel;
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

@Component("rankGame_Go")
public class RankGame extends BaseGoHandler implements GoHandler {

    private static final Logger log = LoggerFactory.getLogger(RankGame.class);

    /**
     * Holds the medal symbols for ranks 1 to 5; every other rank falls back to DEFAULT_MEDAL.
     */
    private static final Map<Integer, String> MEDAL_MAP = new HashMap<Integer, String>() {{
        put(1, "🥇");
        put(2, "🥈");
        put(3, "🥉");
        put(4, "🏅");
        put(5, "🏅");
    }};

    private static final int limit = 40;
    private static final String DEFAULT_MEDAL = "🎖";
    private static final String MESSAGE_TEMPLATE = "<b>🏆%s 围棋全球排行榜：\n\n%s\n🔹榜单由所有玩家积分进行排名并显示等级最高的前40名玩家\n🔹您的排名：%s名</b>";

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        long l1 = System.currentTimeMillis();
        // limit / 2 is 20, so at most 20 entries are listed.
        List<GoScoreModel> topScores = goScoreService.queryTopScores(limit / 2);
        long l2 = System.currentTimeMillis();
        log.info("耗时1 = {} ms", (l2 - l1));
        List<Long> userIdsOfFree = topScores.stream().map(GoScoreModel::getUserId).collect(Collectors.toList());

        // A set drops duplicate user ids before the batch lookup.
        Set<Long> userIds = new HashSet<>();
        userIds.addAll(userIdsOfFree);
        Map<Long, UserModel> userModelMap = userService.queryUsers(Lists.newArrayList(userIds)).stream().collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
        long l4 = System.currentTimeMillis();
        log.info("耗时2 = {} ms", (l4 - l2));

        User user = message.getFrom();
        Long userId = user.getId();
        // The count is zero-based, and the message adds 1, so a player with nobody ahead shows as
        // rank 1.
        int rankOfFree = goScoreService.countPlayersBefore(userId);
        long l5 = System.currentTimeMillis();
        log.info("耗时4 = {} ms", (l5 - l4));

        StringBuilder sbFree = new StringBuilder();
        // The first three entries use buidRankNameTop3 with the medals for ranks 1 to 3. The i <=
        // 2 check keeps this loop from adding anything after them.
        for (int i = 0; i < topScores.size(); i++) {
            if (i <= 2) {
                GoScoreModel scoreModel = topScores.get(i);
                UserModel userModel = userModelMap.get(scoreModel.getUserId());
                sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ").append(scoreModel.buidRankNameTop3(userModel));
            }
        }
        sbFree.append("━━━━━━━━━━━━━━━").append("\n");
        // Entries from the fourth on use buidRankName. A newline follows every fifth rank, giving
        // groups of ranks 4–5, 6–10, 11–15 and 16–20, and only ranks 4 and 5 get the non-default
        // medal.
        for (int i = 3; i < topScores.size(); i++) {
            GoScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ").append(scoreModel.buidRankName(userModel));
            if ((i + 1) % 5 == 0) {
                sbFree.append("\n");
            }
        }
        String format = String.format(MESSAGE_TEMPLATE, "Go", sbFree, rankOfFree + 1);
        long l7 = System.currentTimeMillis();
        log.info("耗时6 = {} ms", (l7 - l5));
        messageSender.send(messageSender.buildSend(format, chatId.toString(), messageId, "html", false, null));
        long l8 = System.currentTimeMillis();
        log.info("耗时7 = {} ms", (l8 - l7));
    }

    @Override
    public String cmd() {
        return "/rank_go";
    }
}
