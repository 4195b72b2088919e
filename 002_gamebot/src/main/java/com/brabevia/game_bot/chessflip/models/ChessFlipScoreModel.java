/*
 * Keeps one player's score and per-side win and game counts, and derives display text from them:
 * win rate, rank title and ranking lines. It also records finished games. winTo and evenTo first
 * reload both players' rows through locking queries and change the score in memory. Then, inside
 * one transactional call, they write each row through updateScore, always taking the players in
 * ascending userId order. scoreMapper and transactionService must be set before either method is
 * called.
 */
package com.brabevia.game_bot.chessflip.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.chessflip.dao.ChessFlipScoreMapper;
import com.brabevia.game_bot.chessflip.dao.entity.ChessFlipScoreDO;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.Comparator;
import java.util.TreeMap;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 玩家积分与胜负统计
 */

@Data
public class ChessFlipScoreModel {

    private static TreeMap<Integer,String> degreeMap = new TreeMap<Integer,String>(){{
        put(-1,"菜鸟");
        put(0,"新手");
        put(20,"入门");
        put(40,"初级棋手");
        put(100,"中级棋手");
        put(200,"高级棋手");
        put(400,"初级棋士");
        put(1000,"中级棋士");
        put(2000,"高级棋士");
        put(4000,"初级大师");
        put(10000,"中级大师");
        put(20000,"高级大师");
        put(40000,"宗师");
        put(100000,"棋圣");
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

    private ChessFlipScoreMapper scoreMapper;
    private TransactionService transactionService;

    /**
     * Win rate over both sides; with no games it returns a fixed zero string instead of dividing
     * by zero.
     */
    public String getWinRate() {
        Integer totalCount = getTotalCount();
        if (totalCount<=0) {
            return "0.00%";
        }
        Integer winCount = blackWinCount+ redWinCount;
        return MoneyUtils.divideToPercentFormat(winCount.toString(),totalCount.toString());
    }

    public Integer getTotalCount() {
        return blackTotalCount + redTotalCount;
    }

    public String getDegree() {
        // ceilingKey picks the smallest key not below the score: 25 gives 40, 0 gives 0, -7 gives
        // -1, and any score above 100000 gives null, which falls to the top title.
        Integer key = degreeMap.ceilingKey(getScore());
        if (key==null) {
            return "棋圣";
        } else {
            return degreeMap.get(key);
        }
    }

    /**
     * Like the combined rate but only over games on one side, so a player with only red games
     * still shows zero for black.
     */
    public String getWinRate(boolean isBlack) {
        // 该方未下过棋时胜率为0
        if (isBlack&&blackTotalCount==0) {
            return "0.00%";
        }
        if (!isBlack&&redTotalCount==0) {
            return "0.00%";
        }
        return MoneyUtils.divideToPercentFormat(String.valueOf(isBlack?blackWinCount:redWinCount),
                String.valueOf(isBlack?blackTotalCount:redTotalCount));
    }


    /**
     * Records a win of this player over other with a fixed two-point swing: this gains 2, other
     * loses 2, and 2 is returned.
     */
    public int winTo(ChessFlipScoreModel other, boolean blackWin, Long blackUserId) {
        // Reloading replaces stale in-memory counts; sorting by userId makes two games between the
        // same pair lock the rows in the same order.
        Lists.newArrayList(this,other).stream().sorted(Comparator.comparing(ChessFlipScoreModel::getUserId)).forEach(ChessFlipScoreModel::reload);
        int resultScore = 2;
        addScore(resultScore);
        other.addScore(-resultScore);

        transactionService.transactionalCall(()->{
            Lists.newArrayList(this,other).stream().sorted(Comparator.comparing(ChessFlipScoreModel::getUserId)).forEach(score->{
                // Only the model whose id equals this one's is written as the winner; the other
                // takes the loss branch, which counts a game on the side opposite to the winner.
                score.updateScore(score.id.equals(id),blackWin);
            });
        });

        return resultScore;
    }

    /**
     * Records a draw: scores are written back unchanged after reload, each player's game count on
     * their own side goes up by one, and 0 is returned.
     */
    public int evenTo(ChessFlipScoreModel other, Long blackUserId) {
        Lists.newArrayList(this,other).stream().sorted(Comparator.comparing(ChessFlipScoreModel::getUserId)).forEach(ChessFlipScoreModel::reload);
        transactionService.transactionalCall(()->{
            Lists.newArrayList(this,other).stream().sorted(Comparator.comparing(ChessFlipScoreModel::getUserId)).forEach(score->{
                // For the black player the second argument is false, so updateScore adds a black
                // game; for the other it is true, adding a red game.
                score.updateScore(false,!blackUserId.equals(score.getUserId()));
            });
        });

        return 0;
    }

    private void addScore(int resultScore) {
        score += resultScore;
    }

    /**
     * Copies the stored row, locked until the transaction ends, into the fields updateScore writes
     * from, so the write starts from it and another game of this player ending at the same time is
     * not overwritten.
     */
    private void reload() {
        ChessFlipScoreDO scoreDO = scoreMapper.queryScoreInfoForUpdate(userId);
        score = scoreDO.getScore();
        blackWinCount = scoreDO.getBlackWinCount();
        redWinCount = scoreDO.getRedWinCount();
        blackTotalCount = scoreDO.getBlackTotalCount();
        redTotalCount = scoreDO.getRedTotalCount();
    }

    /**
     * Writes the current score plus one side's incremented counts: a win adds a win and a game on
     * the winning side, and a loss adds a game on the losing side. The fields in memory are left
     * unchanged.
     */
    public void updateScore(boolean win,boolean blackWin) {
        if (win) {
            if (blackWin) {
                scoreMapper.updateScoreAndBlackWinCount(userId,score,blackWinCount+1,blackTotalCount+1);
            } else {
                scoreMapper.updateScoreAndRedWinCount(userId,score,redWinCount+1,redTotalCount+1);
            }
        } else {
            if (blackWin) {
                scoreMapper.updateScoreAndRedCount(userId,score,redTotalCount+1);
            } else {
                scoreMapper.updateScoreAndBlackCount(userId,score,blackTotalCount+1);
            }
        }
    }

    /**
     * One-line ranking entry: the name is HTML-escaped when there is no username, otherwise linked
     * to the user's t.me page, followed by title, score and combined win rate.
     */
    public String buidRankName(UserModel userModel) {
        StringBuilder sb = new StringBuilder();
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr;
        if(StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        } else {
            finalStr = LinkUtil.wrapLink(fullName,"https://t.me/"+userName);
        }
        sb.append(finalStr).append(String.format(" | 级别：%s ｜ 积分：%s ｜ 胜率：%s\n",getDegree(),getScore(),getWinRate()));

        return sb.toString();
    }

    /**
     * Top-three layout: name on its own line, stats on the next, then an empty line to separate
     * entries.
     */
    public String buidRankNameTop3(UserModel userModel) {
        StringBuilder sb = new StringBuilder();
        String fullName = userModel.buildFullName();
        String userName = userModel.getUserName();
        String finalStr;
        if(StringUtils.isBlank(userName)) {
            finalStr = TgHtmlUtil.htmlEscape(fullName);
        }else {
            finalStr = LinkUtil.wrapLink(fullName,"https://t.me/"+userName);
        }
        sb.append(finalStr).append("\n");
        sb.append(String.format("级别：%s ｜ 积分：%s ｜ 胜率：%s\n",getDegree(),getScore(),getWinRate())).append("\n");

        return sb.toString();
    }

}
