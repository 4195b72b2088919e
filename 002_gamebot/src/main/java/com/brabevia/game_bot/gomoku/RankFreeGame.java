/*
 * Answers the /rank_free command with the FREE-mode leaderboard. It fetches up to limit top
 * scores, loads their users in one batch into a map keyed by user id, and counts the players ahead
 * of the caller to derive the caller's own position. Rows are built in two blocks, with the first
 * three rendered by buidRankNameTop3 and the rest by buidRankName. They are then filled into
 * RANK_NO_FORBID_TEMPLATE and sent as an HTML reply to the command message, with
 * elapsed-millisecond logs between the steps.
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
public class RankFreeGame extends BaseGomokuHandler implements GomokuHandler {

    private static final Logger log = LoggerFactory.getLogger(RankFreeGame.class);
    /**
     * Medal prefix per 1-based rank: ranks 1 to 3 each have their own string, ranks 4 and 5 share
     * one, and any higher rank falls back to DEFAULT_MEDAL.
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
     * Row cap for the score query, also handed to the template; it is static and not final, so a
     * change affects every later call.
     */
    private static int limit = 40;


    @Override
    public void execute(Update update) {

        Message message = update.getMessage();


        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();
        Locale lang = getLang(chatId);


        long tick1 = System.currentTimeMillis();

        List<GomokuScoreModel> topScores = gomokuScoreService.queryTopScores(limit);


        long tick2 = System.currentTimeMillis();

        log.info("耗时1 = {} ms", tick2 - tick1);

        long tick3 = System.currentTimeMillis();


        log.info("耗时2 = {} ms", tick3 - tick2);
        // With no scores the handler returns without sending anything, not even an empty board.
        if (CollectionUtils.isEmpty(topScores)) {

            return;
        }
        List<Long> userIdsOfFree = topScores.stream().map(GomokuScoreModel::getUserId).collect(Collectors.toList());

        // Ids go through a set before the batch lookup. A score whose user is absent from the
        // result gets null from the map, and that null is passed to the row builder.
        Set<Long> userIds = new HashSet<>();

        userIds.addAll(userIdsOfFree);
        Map<Long, UserModel> userModelMap = userService.queryUsers(Lists.newArrayList(userIds)).stream()
                .collect(Collectors.toMap(UserModel::getUserId, Function.identity()));

        long tick4 = System.currentTimeMillis();

        log.info("耗时3 = {} ms", tick4 - tick3);

        User user = message.getFrom();
        Long userId = user.getId();

        // The count becomes a 1-based position when one is added at the template call, so a count
        // of 4 is shown as rank 5.
        int rankOfFree = gomokuScoreService.countPlayersBeforeFree(userId);

        long tick5 = System.currentTimeMillis();
        log.info("耗时4 = {} ms", tick5 - tick4);


        long tick6 = System.currentTimeMillis();

        log.info("耗时5 = {} ms", tick6 - tick5);

        StringBuilder sbFree = new StringBuilder();

        // The i <= 2 bound keeps this block to ranks 1 to 3. With fewer than three scores it stops
        // early, but the separator below is still appended.
        for (int i = 0; i < topScores.size() && i <= 2; i++) {
            GomokuScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ")
                    .append(scoreModel.buidRankNameTop3(userModel, ModeEnum.FREE, lang));
        }

        sbFree.append("━━━━━━━━━━━━━━━").append("\n");


        for (int i = 3; i < topScores.size(); i++) {
            GomokuScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());
            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ")
                    .append(scoreModel.buidRankName(userModel, ModeEnum.FREE, lang));
            // Ranks 5, 10, 15 and so on get an extra line break, so the list reads in groups of
            // five.
            if ((i + 1) % 5 == 0) {
                sbFree.append("\n");
            }
        }


        String format = LanCode.RANK_NO_FORBID_TEMPLATE
                .stringify(lang, "Gomoku", sbFree, limit, rankOfFree + 1);

        long tick7 = System.currentTimeMillis();
        log.info("耗时6 = {} ms", tick7 - tick6);

        messageSender.send(messageSender.buildSend(format,
                chatId.toString(), messageId, "html", false, null));

        long tick8 = System.currentTimeMillis();
        log.info("耗时7 = {} ms", tick8 - tick7);
    }

    @Override
    public String cmd() {
        return "/rank_free";
    }
}
