/*
 * Answers the /rank command with the FORBID-mode leaderboard. It follows the same steps as the
 * free ranking: top scores up to limit, one batched user lookup keyed by user id, and a count of
 * players ahead of the caller. The caller's position is taken from that count. It then renders
 * three highlighted rows, a separator and the remaining rows into RANK_FORBID_TEMPLATE, and sends
 * the result as an HTML reply. Elapsed times between steps are logged in milliseconds.
 */
package com.brabevia.game_bot.gomoku;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.models.GomokuScoreModel;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class RankGame extends BaseGomokuHandler implements GomokuHandler {

    private static final Logger log = LoggerFactory.getLogger(RankGame.class);

    /**
     * Maps a 1-based rank to its prefix. Ranks 1, 2 and 3 differ, 4 and 5 reuse one string, and
     * anything else falls back to DEFAULT_MEDAL.
     */
    private static final Map<Integer, String> MEDAL_MAP = new HashMap<Integer, String>() {{
        put(1, "\uD83E\uDD47");
        put(2, "\uD83E\uDD48");
        put(3, "\uD83E\uDD49");
        put(4, "\uD83C\uDFC5");
        put(5, "\uD83C\uDFC5");
    }};
    private static final String DEFAULT_MEDAL = "\uD83C\uDF96";
    /**
     * Caps the rows requested from queryTopForbidScores and is also passed into the template;
     * being static and mutable, any change applies to all later requests.
     */
    private static int limit = 40;


    @Override
    public void execute(Update update) {

        Message message = update.getMessage();


        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);


        long tick1 = System.currentTimeMillis();

        long tick2 = System.currentTimeMillis();


        log.info("耗时1 = {} ms", tick2 - tick1);

        List<GomokuScoreModel> topForbidScores = gomokuScoreService.queryTopForbidScores(limit);


        long tick3 = System.currentTimeMillis();

        log.info("耗时2 = {} ms", tick3 - tick2);


        // An empty or null list ends the command silently, so the caller's own rank is not
        // computed or sent in that case.
        if (CollectionUtils.isEmpty(topForbidScores)) {

            return;
        }


        List<Long> userIdsOfForbid = topForbidScores.stream().map(GomokuScoreModel::getUserId).collect(Collectors.toList());

        // Deduplicating ids keeps the batch query to one entry per user. Map lookups below yield
        // null for any user the service did not return.
        Set<Long> userIds = new HashSet<>();

        userIds.addAll(userIdsOfForbid);
        Map<Long, UserModel> userModelMap = userService.queryUsers(Lists.newArrayList(userIds)).stream()
                .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));


        long tick4 = System.currentTimeMillis();

        log.info("耗时3 = {} ms", tick4 - tick3);

        User user = message.getFrom();
        Long userId = user.getId();


        long tick5 = System.currentTimeMillis();
        log.info("耗时4 = {} ms", tick5 - tick4);

        // Adding one at the template call turns this count into a 1-based rank: a count of 0 shows
        // the caller as rank 1.
        int rankOfForbid = gomokuScoreService.countPlayersBeforeForbid(userId);

        long tick6 = System.currentTimeMillis();
        log.info("耗时5 = {} ms", tick6 - tick5);

        StringBuilder sbForbid = new StringBuilder();

        // Only indexes 0 to 2 use the top-three formatter. With two scores, only two rows appear
        // here, followed by the separator.
        for (int i = 0; i < topForbidScores.size() && i <= 2; i++) {
            GomokuScoreModel scoreModel = topForbidScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbForbid.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ")
                    .append(scoreModel.buidRankNameTop3(userModel, ModeEnum.FORBID, lang));
        }

        sbForbid.append("━━━━━━━━━━━━━━━").append("\n");


        for (int i = 3; i < topForbidScores.size(); i++) {
            GomokuScoreModel scoreModel = topForbidScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbForbid.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ")
                    .append(scoreModel.buidRankName(userModel, ModeEnum.FORBID, lang));
            // A blank line follows each fifth rank, for example after ranks 5 and 10, to split the
            // list into groups of five.
            if ((i + 1) % 5 == 0) {
                sbForbid.append("\n");
            }
        }


        String format = LanCode.RANK_FORBID_TEMPLATE.stringify(lang, "Gomoku", sbForbid, limit,
                rankOfForbid + 1);

        long tick7 = System.currentTimeMillis();
        log.info("耗时6 = {} ms", tick7 - tick6);

        messageSender.send(messageSender.buildSend(format,
                chatId.toString(), messageId, "html", false, null));

        long tick8 = System.currentTimeMillis();
        log.info("耗时7 = {} ms", tick8 - tick7);
    }

    @Override
    public String cmd() {
        return "/rank";
    }
}
