/*
 * Answers the reversi ranking command. It loads up to 40 top score records, fetches the matching
 * user records in one batch, and counts how many players stand before the sender. The top three
 * rows use one name builder and the rest use another below a divider. Everything is then formatted
 * into an HTML template and sent as a reply to the command message, and the elapsed time of each
 * stage is logged.
 */
package com.brabevia.game_bot.reversi;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.reversi.models.ReversiScoreModel;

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

@Component("rankGame_reversi")
public class RankGame extends BaseReversiHandler implements ReversiHandler {
    private static final Logger log = LoggerFactory.getLogger(RankGame.class);
    /**
     * Medals keyed by 1-based rank, so ranks 4 and 5 share one medal. Any rank above 5 falls back
     * to DEFAULT_MEDAL, so a rank-12 row gets the default.
     */
    private static final Map<Integer, String> MEDAL_MAP = new HashMap<Integer, String>() {
        {
            put(1, "🥇");
            put(2, "🥈");
            put(3, "🥉");
            put(4, "🏅");
            put(5, "🏅");
        }
    };
    /**
     * Number of score rows requested. The footer text of the template repeats this count, so the
     * two should change together.
     */
    private static final int limit = 40;
    private static final String DEFAULT_MEDAL = "🎖";
    private static final String MESSAGE_TEMPLATE = "<b>🏆%s 黑白棋全球排行榜：\n" +
            "\n" +
            "%s\n" +
            "🔹榜单由所有玩家积分进行排名并显示等级最高的前40名玩家\n" +
            "🔹您的排名：%s名</b>";

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        long start = System.currentTimeMillis();
        List<ReversiScoreModel> topScores = reversiScoreService.queryTopScores(limit);
        long afterTopScores = System.currentTimeMillis();
        log.info("耗时1 = {} ms", afterTopScores - start);
        List<Long> userIdsOfFree = topScores.stream().map(ReversiScoreModel::getUserId).collect(Collectors.toList());
        // Ids go through a set so that each user is requested only once.
        Set<Long> userIds = new HashSet<>();
        userIds.addAll(userIdsOfFree);

        Map<Long, UserModel> userModelMap = userService.queryUsers(Lists.newArrayList(userIds)).stream().collect(Collectors.toMap(UserModel::getUserId, Function.identity()));
        long afterUsers = System.currentTimeMillis();
        log.info("耗时2 = {} ms", afterUsers - afterTopScores);
        User user = message.getFrom();
        Long userId = user.getId();
        int rankOfFree = reversiScoreService.countPlayersBefore(userId);
        long afterRank = System.currentTimeMillis();
        log.info("耗时4 = {} ms", afterRank - afterUsers);
        StringBuilder sbFree = new StringBuilder();
        // Covers only the first three rows and stops early when there are fewer than three scores.
        // With an empty list nothing is added before the divider.
        for (int i = 0; i < topScores.size() && i <= 2; i++) {
            ReversiScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ").append(scoreModel.buidRankNameTop3(userModel));
        }
        // The divider is appended even when there are three or fewer rows, so it always appears in
        // the message.
        sbFree.append("━━━━━━━━━━━━━━━").append("\n");
        for (int i = 3; i < topScores.size(); i++) {
            ReversiScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ").append(scoreModel.buidRankName(userModel));
            // Adds an extra line break after every fifth position (ranks 5, 10, 15 and so on),
            // grouping the lower list in blocks of five.
            if ((i + 1) % 5 == 0) {
                sbFree.append("\n");
            }
        }
        // The displayed rank is the returned count plus one, so a count of 0 shows as rank 1 and a
        // count of 7 shows as rank 8.
        String format = String.format(MESSAGE_TEMPLATE, "Reversi", sbFree, rankOfFree + 1);
        long afterFormat = System.currentTimeMillis();
        log.info("耗时6 = {} ms", afterFormat - afterRank);
        // HTML parse mode is needed because the template wraps the whole text in bold tags.
        messageSender.send(messageSender.buildSend(format, chatId.toString(), messageId, "html", false, null));
        long end = System.currentTimeMillis();
        log.info("耗时7 = {} ms", end - afterFormat);
    }

    @Override
    public String cmd() {
        // The interface default matches this against message text as "/rank_hb@" followed by the
        // bot name.
        return "/rank_hb";
    }
}
