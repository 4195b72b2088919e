/*
 * Holds one player's Go rating and per-colour win and game counts, maps the score to a rank label,
 * and formats that player's line in a ranking message. winTo and evenTo settle a finished game
 * between two models. They first reload both rows through the mapper in ascending userId order and
 * change scores in memory. They then write both rows through updateScore inside one
 * transactionalCall, in the same order. Both models need scoreMapper and transactionService set
 * before these calls, since each model reads and writes through its own mapper.
 */
package com.brabevia.game_bot.gogame.model;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.gogame.dao.GoScoreMapper;
import com.brabevia.game_bot.gogame.dao.entity.GoScoreDO;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.Comparator;
import java.util.TreeMap;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class GoScoreModel {
    /**
     * Keys are upper score bounds for each rank label, in steps of 100 from -800 to 900. getDegree
     * picks the first key not below the score.
     */
    private static TreeMap<Integer, String> degreeMap = new TreeMap<Integer, String>() {
        {
            put(-800, "九级");
            put(-700, "八级");
            put(-600, "七级");
            put(-500, "六级");
            put(-400, "五级");
            put(-300, "四级");
            put(-200, "三级");
            put(-100, "二级");
            put(0, "一级");
            put(100, "一段");
            put(200, "二段");
            put(300, "三段");
            put(400, "四段");
            put(500, "五段");
            put(600, "六段");
            put(700, "七段");
            put(800, "八段");
            put(900, "九段");
        }
    };
    private Long id;

    private Long userId;

    private int score;

    private Long createTime;

    private Long modifyTime;

    private Integer blackWinCount;

    private Integer whiteWinCount;

    private Integer blackTotalCount;

    private Integer whiteTotalCount;

    private GoScoreMapper scoreMapper;

    private TransactionService transactionService;

    /**
     * Combines both colours: total wins over total games. A player with no games yet gets the
     * fixed "0.00%" instead of dividing by zero.
     */
    public String getWinRate() {
        Integer totalCount = getTotalCount();
        if (totalCount <= 0) {
            return "0.00%";
        }

        Integer winCount = blackWinCount + whiteWinCount;
        return MoneyUtils.divideToPercentFormat(winCount.toString(), totalCount.toString());
    }

    public Integer getTotalCount() {
        return blackTotalCount + whiteTotalCount;
    }

    public String getDegree() {
        // ceilingKey returns the smallest key ≥ score. So 150 maps to the label stored under 200,
        // 0 and -50 map to the one under 0, and anything at or below -800 maps to the one under
        // -800. Scores above 900 have no ceiling and fall back to the top label.
        Integer key = degreeMap.ceilingKey(getScore());
        if (key == null) {
            return "九段";
        }
        return degreeMap.get(key);
    }

    /**
     * Same percentage, limited to games played as black or as white. A colour with zero games
     * returns "0.00%".
     */
    public String getWinRate(boolean isBlack) {
        if (isBlack && blackTotalCount == 0) {
            return "0.00%";
        }

        if (!isBlack && whiteTotalCount == 0) {
            return "0.00%";
        }

        return MoneyUtils.divideToPercentFormat(String.valueOf(isBlack ? blackWinCount : whiteWinCount), String.valueOf(isBlack ? blackTotalCount : whiteTotalCount));
    }

    /**
     * `this` is the winner and `other` the loser. The return value is the points moved from loser
     * to winner: 0, 1, or the computed gap-based amount.
     */
    public int winTo(GoScoreModel other, boolean blackWin, Long blackUserId) {
        // Rows are locked and read in a fixed userId order, the same order the writes use below.
        // The in-memory score and counts then start from the stored values.
        Lists.newArrayList(this, other).stream().sorted(Comparator.comparing(GoScoreModel::getUserId)).forEach(GoScoreModel::reload);
        int diff = Math.abs(this.getScore() - other.getScore());
        // The gap is an absolute value, so this branch applies whichever player is higher. Here
        // blackWin is passed as "this player is not black". Black thus goes to
        // updateScoreAndBlackCount and white to updateScoreAndWhiteCount. Each player's game count
        // for the colour played rises by one, no win is recorded, and the score is written back
        // unchanged.
        if (diff >= 200) {
            // 升级虐菜，不加分
            // 同时刷新数据库
            transactionService.transactionalCall(() ->
                    Lists.newArrayList(this, other)
                                .stream()
                            .sorted(Comparator.comparing(GoScoreModel::getUserId))
                            .forEach(score -> score.updateScore(false, !blackUserId.equals(score.getUserId())))
            );
            return 0;
        }

        // Gaps of 100–199 move exactly one point. The winner's row then records a win for the
        // colour given by blackWin, and the loser's row a game for the other colour.
        if (diff >= 100) {
            // 刚好一个段位，只能加一分
            this.addScore(1);
            other.addScore(-1);
            transactionService.transactionalCall(() ->
                    Lists.newArrayList(this, other)
                            .stream()
                            .sorted(Comparator.comparing(GoScoreModel::getUserId))
                            .forEach(score -> score.updateScore(score.id.equals(this.id), blackWin))
            );
            return 1;
        }

        int resultDiff = 0;
        // Integer division gives the stronger winner 10 − gap/10 and the weaker winner 10 +
        // gap/10. For example, 1050 beating 1000 moves 5 points, 1000 beating 1050 moves 15, and
        // equal scores move 10. Gaps here are below 100, so the amount ranges from 1 to 19.
        if (this.getScore() >= other.getScore()) {
            // 自己比对面强，少加分
            resultDiff = 10 - diff / 10;
            this.addScore(resultDiff);
            other.addScore(-resultDiff);
        } else {
            // 自己比对面弱，多加分
            resultDiff =  10 + diff / 10;
            this.addScore(resultDiff);
            other.addScore(-resultDiff);
        }

        // 正常加减
        transactionService.transactionalCall(() ->
                Lists.newArrayList(this, other)
                        .stream()
                        .sorted(Comparator.comparing(GoScoreModel::getUserId))
                        .forEach(score -> score.updateScore(score.id.equals(this.id), blackWin))
        );
        return resultDiff;
    }

    /**
     * A draw changes no score. It records one more game for each player on the colour they played,
     * using the same routing as the ≥200 branch, and always returns 0.
     */
    public int evenTo(GoScoreModel other, Long blackUserId) {
        Lists.newArrayList(this, other).stream().sorted(Comparator.comparing(GoScoreModel::getUserId)).forEach(GoScoreModel::reload);
        transactionService.transactionalCall(() ->
                Lists.newArrayList(this, other)
                        .stream()
                        .sorted(Comparator.comparing(GoScoreModel::getUserId))
                        .forEach(score -> score.updateScore(false, !blackUserId.equals(score.getUserId())))
        );

        return 0;
    }

    private void addScore(int resultDiff) {
        this.score += resultDiff;
    }

    /**
     * Copies the stored row, locked until the transaction ends, into the fields updateScore writes
     * from, so the write starts from it and another game of this player ending at the same time is
     * not overwritten.
     */
    private void reload() {
        GoScoreDO scoreDO = scoreMapper.queryScoreInfoForUpdate(userId);
        this.score = scoreDO.getScore();
        this.blackWinCount = scoreDO.getBlackWinCount();
        this.whiteWinCount = scoreDO.getWhiteWinCount();
        this.blackTotalCount = scoreDO.getBlackTotalCount();
        this.whiteTotalCount = scoreDO.getWhiteTotalCount();
    }

    /**
     * Writes the in-memory score together with counts that are one higher than the loaded ones.
     * The counters held in this object are not incremented, so a second call without reload would
     * write the same values again. With win false, blackWin selects the loser's colour: true adds
     * a white game, false a black game.
     */
    public void updateScore(boolean win, boolean blackWin) {
        if (win) {
            if (blackWin) {
                scoreMapper.updateScoreAndBlackWinCount(userId, score, blackWinCount + 1, blackTotalCount + 1);
            } else {
                scoreMapper.updateScoreAndWhiteWinCount(userId, score, whiteWinCount + 1, whiteTotalCount + 1);
            }
        } else {
            if (blackWin) {
                scoreMapper.updateScoreAndWhiteCount(userId, score, whiteTotalCount + 1);
            } else {
                scoreMapper.updateScoreAndBlackCount(userId, score, blackTotalCount + 1);
            }
        }
    }

    /**
     * Without a username the full name is HTML-escaped. With one, it is wrapped in a link to the
     * user's t.me page. Rank, score and overall win rate follow on the same line.
     */
    public String buidRankName(UserModel userModel) {
        StringBuilder sb = new StringBuilder();
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr = "";
        if (StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        } else {
            finalStr = LinkUtil.wrapLink(fullName, "https://t.me/" + userName);
        }

        sb.append(finalStr)
                .append(String.format(" | 段位：%s ｜ 积分：%s ｜ 胜率：%s\n", getDegree(), getScore(), getWinRate()));
        return sb.toString();
    }


    /**
     * Same content split over two lines: name on the first, stats on the second, followed by an
     * extra blank line to separate top entries.
     */
    public String buidRankNameTop3(UserModel userModel) {
        StringBuilder sb = new StringBuilder();
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr = "";
        if (StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        } else {
            finalStr = LinkUtil.wrapLink(fullName, "https://t.me/" + userName);
        }

        sb.append(finalStr).append("\n");
        sb.append(String.format("段位：%s ｜ 积分：%s ｜ 胜率：%s\n", getDegree(), getScore(), getWinRate())).append("\n");
        return sb.toString();
    }
}
