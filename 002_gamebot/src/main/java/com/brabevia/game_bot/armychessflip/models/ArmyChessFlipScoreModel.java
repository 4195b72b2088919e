/*
 * Holds one player's score row with the mapper and transaction service that persist it, and
 * derives rank titles, win rates and leaderboard lines from it. winTo and evenTo settle a finished
 * game against an opponent. Both rows are reloaded by a locking read in ascending userId order and
 * scores change in memory. Both rows are then written inside one transactionalCall in that same
 * order.
 */
package com.brabevia.game_bot.armychessflip.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.armychessflip.dao.ArmyChessFlipScoreMapper;
import com.brabevia.game_bot.armychessflip.dao.entity.ChessFlipScoreDO;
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
public class ArmyChessFlipScoreModel {

    /**
     * Score thresholds mapped to rank titles; getDegree looks up the smallest key at or above the
     * score, so each key is the top of its title's range.
     */
    private static TreeMap<Integer, String> degreeMap = new TreeMap<Integer, String>() {{
        put(-1, "菜鸟");
        put(0, "小兵");
        put(10, "副班长");
        put(20, "正班长");
        put(30, "副排长");
        put(50, "排长");
        put(100, "副连长");
        put(150, "连长");
        put(220, "副营长");
        put(350, "营长");
        put(500, "副团长");
        put(750, "团长");
        put(1000, "副旅长");
        put(1550, "旅长");
        put(2150, "副师长");
        put(3150, "师长");
        put(5000, "副军长");
        put(6350, "军长");
        put(12750, "司令");
    }};

    private Long id;

    private Long userId;

    private int score;

    private Long createTime;

    private Long modifyTime;

    private Integer blackWinCount;

    private Integer redWinCount;

    private Integer blackTotalCount;

    private Integer redTotalCount;

    private ArmyChessFlipScoreMapper scoreMapper;

    private TransactionService transactionService;


    public String getWinRate() {
        Integer totalCount = getTotalCount();

        // With no games played it returns a fixed zero string instead of dividing by zero.
        if (totalCount <= 0) {
            return "0.00%";
        }

        Integer winCount = blackWinCount + redWinCount;
        return MoneyUtils.divideToPercentFormat(winCount.toString(), totalCount.toString());
    }

    public Integer getTotalCount() {
        return blackTotalCount + redTotalCount;
    }

    public String getDegree() {
        // Worked examples: a score of 2 gives ceiling key 10, 副班长; 0 gives 小兵; any negative score
        // gives -1, 菜鸟; above 12750 no key is found and the top title is returned directly.
        Integer key = degreeMap.ceilingKey(getScore());

        if (key == null) {
            return "司令";
        }

        return degreeMap.get(key);
    }

    public String getWinRate(boolean isBlack) {
        if (isBlack && blackTotalCount == 0) {
            return "0.00%";
        }

        if (!isBlack && redTotalCount == 0) {
            return "0.00%";
        }

        return MoneyUtils.divideToPercentFormat(String.valueOf(isBlack ? blackWinCount : redWinCount), String.valueOf(isBlack ? blackTotalCount : redTotalCount));
    }


    /**
     * 直接胜利
     */
    public int winTo(ArmyChessFlipScoreModel otherScore, boolean blackWin, Long blackUserId) {
        // Sorting by userId makes every settlement lock the two rows in the same order, so two
        // games sharing both players do not wait on each other in a cycle.
        Lists.newArrayList(this, otherScore).stream().sorted(Comparator.comparing(ArmyChessFlipScoreModel::getUserId)).forEach(ArmyChessFlipScoreModel::reload);

        // 积分处理
        int resultScore = 2;
        // The winner gains and the loser loses 2, keeping the pair's total; e.g. 10 and 4 become
        // 12 and 2.
        addScore(resultScore);
        otherScore.addScore(-resultScore);

        // 数据库更新
        transactionService.transactionalCall(() -> {
            // Only the row whose id equals this one's counts as a win, with blackWin unchanged: if
            // this player won as black it gets the black win and total counters and the opponent a
            // red total, and the reverse when red won.
            Lists.newArrayList(this, otherScore).stream().sorted(Comparator.comparing(ArmyChessFlipScoreModel::getUserId))
                    .forEach(score -> score.updateScore(score.id.equals(id), blackWin));
        });

        return resultScore;
    }


    /**
     * 平局
     */
    public int evenTo(ArmyChessFlipScoreModel otherScore, Long blackUserId) {
        Lists.newArrayList(this, otherScore).stream().sorted(Comparator.comparing(ArmyChessFlipScoreModel::getUserId)).forEach(ArmyChessFlipScoreModel::reload);

        transactionService.transactionalCall(() -> {
            // A draw changes no score; the blackWin flag is false only for the black player, which
            // makes updateScore add one to each player's own colour total and record no win.
            Lists.newArrayList(this, otherScore).stream().sorted(Comparator.comparing(ArmyChessFlipScoreModel::getUserId))
                    .forEach(score -> score.updateScore(false, !blackUserId.equals(score.getUserId())));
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
        ChessFlipScoreDO scoreDO = scoreMapper.queryScoreInfoForUpdate(userId);
        this.score = scoreDO.getScore();
        this.blackWinCount = scoreDO.getBlackWinCount();
        this.redWinCount = scoreDO.getRedWinCount();
        this.blackTotalCount = scoreDO.getBlackTotalCount();
        this.redTotalCount = scoreDO.getRedTotalCount();
    }

    /**
     * win==false，则blackWin得true，说明该用户是输的，获取得是红方的计数中加一
     * win==true，则blackWin得true，说明该用户是赢的，获取得是黑方的计数中加一
     * win==false，则blackWin得false，说明该用户是输的，获取得是黑方的计数中加一
     * win==true，则blackWin得false，说明该用户是赢的，获取得是红方的计数中加一
     */
    public void updateScore(boolean win, boolean blackWin) {
        // Writes the in-memory score and the counts plus one as absolute values, so reload and
        // addScore must run before it or a stored result would be overwritten.
        if (win) {
            if (blackWin) {
                scoreMapper.updateScoreAndBlackWinCount(userId, score, blackWinCount + 1, blackTotalCount + 1);
            } else {
                scoreMapper.updateScoreAndRedWinCount(userId, score, redWinCount + 1, redTotalCount + 1);
            }
        } else {
            if (blackWin) {
                scoreMapper.updateScoreAndRedCount(userId, score, redTotalCount + 1);
            } else {
                scoreMapper.updateScoreAndBlackCount(userId, score, blackTotalCount + 1);
            }
        }
    }

    public String buidRankName(UserModel userModel) {
        StringBuilder sb = new StringBuilder();

        // 展示名称（有用户名时带链接）
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr;

        // Without a username the display name is plain text passed through TgHtmlUtil.htmlEscape;
        // with one it becomes a link to the t.me profile.
        if (StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        } else {
            finalStr = LinkUtil.wrapLink(fullName, "https://t.me/" + userName);
        }
        sb.append(finalStr)
                .append(String.format(" | 军衔：%s ｜ 积分：%s ｜ 胜率：%s\n", getDegree(), getScore(), getWinRate()));

        return sb.toString();
    }

    public String buidRankNameTop3(UserModel userModel) {
        StringBuilder sb = new StringBuilder();

        // 展示名称（有用户名时带链接）
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr;

        if (StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        } else {
            finalStr = LinkUtil.wrapLink(fullName, "https://t.me/" + userName);
        }
        // Unlike buidRankName, the name sits on its own line and the stats line is followed by a
        // blank line.
        sb.append(finalStr)
                .append("\n");

        sb.append(String.format("军衔：%s ｜ 积分：%s ｜ 胜率：%s\n", getDegree(), getScore(), getWinRate()))
                .append("\n")
        ;

        return sb.toString();
    }



}
