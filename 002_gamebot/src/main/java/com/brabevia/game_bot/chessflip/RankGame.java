/*
 * Answers the ChessFlip ranking command with one HTML reply. It loads the top scores and fetches
 * the matching user records in one batched query. It then counts how many players rank ahead of
 * the sender and formats all of it into a single leaderboard message. The elapsed time of each
 * stage is logged between steps.
 */
package com.brabevia.game_bot.chessflip;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.chessflip.models.ChessFlipScoreModel;
import com.brabevia.game_bot.models.UserModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component("rankGame_ChessFlip")
@Slf4j
public class RankGame extends BaseChessFlipHandler implements ChessFlipHandler {

    /**
     * Medal prefixes keyed by 1-based position. Positions 1 to 5 have entries; any later position
     * falls back to DEFAULT_MEDAL.
     */
    private static final Map<Integer, String> MEDAL_MAP = new HashMap<Integer, String>() {
        {
            put(1, "\uD83E\uDD47");
            put(2, "\uD83E\uDD48");
            put(3, "\uD83E\uDD49");
            put(4, "\uD83C\uDFC5");
            put(5, "\uD83C\uDFC5");
        }
    };
    /**
     * Row count requested from the score query. It is also concatenated into the template's footer
     * text, so changing it changes both the query and the displayed wording.
     */
    private static final int limit = 40;
    private static final String DEFAULT_MEDAL = "\uD83C\uDF96";
    /**
     * Takes three placeholders, filled in order with the game label, the built ranking lines and
     * the sender's 1-based rank. The bold tags are HTML, which matches the html mode passed when
     * sending.
     */
    private static final String MESSAGE_TEMPLATE = "<b>\uD83C\uDFC6%s 象棋翻翻棋全球排行榜：\n\n%s\n"
            + "\uD83D\uDD39" + "榜单由所有玩家积分进行排名并显示等级最高的前" + limit + "名玩家\n"
            + "\uD83D\uDD39" + "您的排名：%s名</b>";

    @Override
    public void execute(Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        Long chatId = message.getChatId();

        long startTime = System.currentTimeMillis();
        List<ChessFlipScoreModel> topScores = chessFlipScoreService.queryTopScores(limit);
        long topScoresTime = System.currentTimeMillis();
        log.info("耗时1 = {} ms", topScoresTime - startTime);

        List<Long> userIdsOfFree = topScores.stream().map(ChessFlipScoreModel::getUserId).collect(Collectors.toList());
        // The ids go through a set, so the batched user lookup never asks for the same id twice.
        Set<Long> userIds = new HashSet<>();
        userIds.addAll(userIdsOfFree);

        // Collectors.toMap throws IllegalStateException on a duplicate key, so this needs
        // queryUsers to return each user id at most once.
        Map<Long, UserModel> userModelMap = userService.queryUsers(Lists.newArrayList(userIds))
                .stream().collect(Collectors.toMap(UserModel::getUserId, Function.identity()));

        long usersTime = System.currentTimeMillis();
        log.info("耗时2 = {} ms", usersTime - topScoresTime);

        User user = message.getFrom();
        Long userId = user.getId();
        // This is the number of players ahead of the sender, not the rank itself; the +1 when
        // formatting converts it, so 0 players ahead shows as rank 1.
        int rankOfFree = chessFlipScoreService.countPlayersBefore(userId);
        long rankTime = System.currentTimeMillis();
        log.info("耗时4 = {} ms", rankTime - usersTime);


        StringBuilder sbFree = new StringBuilder();
        // Covers at most indexes 0 to 2 (ranks 1 to 3) with the top-3 name format, and stops early
        // when fewer than three scores exist.
        for (int i = 0; i < topScores.size() && i <= 2; i++) {
            ChessFlipScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());

            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ").append(scoreModel.buidRankNameTop3(userModel));

        }
        // The divider is appended even when three or fewer scores came back, so it can end the
        // list.
        sbFree.append("━━━━━━━━━━━━━━━").append("\n");
        // Handles ranks 4 and up. Ranks 4 and 5 get the shared MEDAL_MAP entry and later ranks get
        // DEFAULT_MEDAL. An extra newline follows every fifth rank (5, 10, 15, ...) to group the
        // rows.
        for (int i = 3; i < topScores.size(); i++) {
            ChessFlipScoreModel scoreModel = topScores.get(i);
            UserModel userModel = userModelMap.get(scoreModel.getUserId());

            sbFree.append(MEDAL_MAP.getOrDefault(i + 1, DEFAULT_MEDAL)).append(i + 1).append(". ").append(scoreModel.buidRankName(userModel));
            if ((i + 1) % 5 == 0) {
                sbFree.append("\n");
            }
        }


        String format = String.format(MESSAGE_TEMPLATE,
                "ChessFlip",
                sbFree,
                rankOfFree + 1);
        long formatTime = System.currentTimeMillis();
        log.info("耗时6 = {} ms", formatTime - rankTime);
        // Replies to the command message with HTML parsing so the template's tags render.
        messageSender.send(messageSender.buildSend(format, chatId.toString(), messageId, "html", false, null));
        long endTime = System.currentTimeMillis();
        log.info("耗时7 = {} ms", endTime - formatTime);

    }

    @Override
    public String cmd() {
        return "/rank_cf";
    }
}
