/*
 * Holds one player's stored reversi score and per-colour win and game counts, maps the score to a
 * rank title, and writes game results back through the mapper. winTo and evenTo first reload both
 * players' rows with a locking query in ascending userId order and adjust the in-memory score.
 * They then call updateScore for each player inside one transactional call, again in userId order.
 * updateScore writes the current score field with incremented counters, so it relies on a prior
 * reload. The builder methods render a ranking line from a user's name plus the title, score and
 * win rate.
 */
package com.brabevia.game_bot.reversi.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.reversi.dao.ReversiScoreMapper;
import com.brabevia.game_bot.reversi.dao.entity.ReversiScoreDO;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.Comparator;
import java.util.TreeMap;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class ReversiScoreModel {
    // Each key is the upper score bound of its rank title
    private static TreeMap<Integer, String> degreeMap = new TreeMap<>() {
        {
            put(-1, "菜鸟");
            put(0, "新手");
            put(20, "入门");
            put(40, "初级棋手");
            put(100, "中级棋手");
            put(200, "高级棋手");
            put(400, "初级棋士");
            put(1000, "中级棋士");
            put(2000, "高级棋士");
            put(4000, "初级大师");
            put(10000, "中级大师");
            put(20000, "高级大师");
            put(40000, "宗师");
            put(100000, "棋圣");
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
    private ReversiScoreMapper scoreMapper;
    private TransactionService transactionService;

    /**
     * Combines both colours' wins over total games; a player with no games gets the fixed zero
     * string instead of a division by zero.
     */
    public String getWinRate() {
        Integer totalCount = this.getTotalCount();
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
        Integer key = degreeMap.ceilingKey(this.getScore());
        // Only reached for scores above the largest key, which then get the top title.
        if (key == null) {
            return "棋圣";
        }
        return degreeMap.get(key);
    }

    /**
     * Same rate restricted to games played as one colour, with the same zero guard applied per
     * colour.
     */
    public String getWinRate(boolean isBlack) {
        if (isBlack && blackTotalCount == 0) {
            return "0.00%";
        }
        if (!isBlack && whiteTotalCount == 0) {
            return "0.00%";
        }
        return MoneyUtils.divideToPercentFormat(String.valueOf(isBlack ? blackWinCount : whiteWinCount),
                String.valueOf(isBlack ? blackTotalCount : whiteTotalCount));
    }

    /**
     * Moves two points from other to this player and records a win and a loss; the returned 2 is
     * the point change. Both result methods lock rows in ascending userId order, so two games
     * touching the same pair take the locks in the same order.
     */
    public int winTo(ReversiScoreModel other, boolean blackWin, Long blackUserId) {
        Lists.newArrayList(this, other).stream().sorted(Comparator.comparing(ReversiScoreModel::getUserId)).forEach(ReversiScoreModel::reload);
        // Applied after reload so the change starts from the stored score, not a stale in-memory
        // one.
        this.addScore(2);
        other.addScore(-2);
        transactionService.transactionalCall(() -> {
            Lists.newArrayList(this, other).stream().sorted(Comparator.comparing(ReversiScoreModel::getUserId)).forEach(score -> {
                // win is true only for this player's row; blackWin tells updateScore which colour
                // won, and so which colour each side played.
                score.updateScore(score.id.equals(this.id), blackWin);
            });
        });

        return 2;
    }

    public int evenTo(ReversiScoreModel other, Long blackUserId) {
        Lists.newArrayList(this, other).stream().sorted(Comparator.comparing(ReversiScoreModel::getUserId)).forEach(ReversiScoreModel::reload);
        transactionService.transactionalCall(() -> {
            Lists.newArrayList(this, other).stream().sorted(Comparator.comparing(ReversiScoreModel::getUserId)).forEach(score -> {
                // For a draw the flag names the colour the player did not play: the black player
                // gets false, so only its black game count rises; the other gets true, so its
                // white count rises. Score stays unchanged.
                score.updateScore(false, !blackUserId.equals(score.getUserId()));
            });
        });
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
        ReversiScoreDO scoreDO = scoreMapper.queryScoreInfoForUpdate(userId);
        this.score = scoreDO.getScore();
        this.blackWinCount = scoreDO.getBlackWinCount();
        this.whiteWinCount = scoreDO.getWhiteWinCount();
        this.blackTotalCount = scoreDO.getBlackTotalCount();
        this.whiteTotalCount = scoreDO.getWhiteTotalCount();
    }

    /**
     * Writes the score field as is, plus counters derived from the loaded ones: a black winner
     * gets black wins and black games +1, while the loser of a black win played white, so only its
     * white games +1.
     */
    public void updateScore(boolean win, boolean blackWin) {
        // 增加分数和对局次数
        if (win) {
            // 赢
            if (blackWin) {
                // 黑棋赢了
                scoreMapper.updateScoreAndBlackWinCount(userId, score, blackWinCount + 1, blackTotalCount + 1);
            } else {
                scoreMapper.updateScoreAndWhiteWinCount(userId, score, whiteWinCount + 1, whiteTotalCount + 1);
            }
        } else {
            // 输或平局
            if (blackWin) {
                // 黑棋赢了
                scoreMapper.updateScoreAndWhiteCount(userId, score, whiteTotalCount + 1);
            } else {
                scoreMapper.updateScoreAndBlackCount(userId, score, blackTotalCount + 1);
            }
        }
    }

    public String buidRankName(UserModel userModel) {
        StringBuilder sb = new StringBuilder();
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr;
        // Without a username there is no profile to link, so the name is HTML-escaped plain text;
        // otherwise it becomes a link to the Telegram profile.
        if (StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        } else {
            finalStr = LinkUtil.wrapLink(fullName, "https://t.me/" + userName);
        }
        sb.append(finalStr).append(String.format(" | 级别：%s ｜ 积分：%s ｜ 胜率：%s\n", this.getDegree(), this.getScore(), this.getWinRate()));
        return sb.toString();
    }

    /**
     * Same name rendering, but the stats go on their own line followed by a blank line.
     */
    public String buidRankNameTop3(UserModel userModel) {
        StringBuilder sb = new StringBuilder();
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr;
        if (StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        } else {
            finalStr = LinkUtil.wrapLink(fullName, "https://t.me/" + userName);
        }
        sb.append(finalStr).append("\n");
        sb.append(String.format("级别：%s ｜ 积分：%s ｜ 胜率：%s\n", this.getDegree(), this.getScore(), this.getWinRate())).append("\n");
        return sb.toString();
    }
}
