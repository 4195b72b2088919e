/*
 * MyBatis mapper for each player's score row: it creates the row, reads it with or without a row
 * lock, writes the score with one colour's counters, and serves the leaderboard queries.
 */
package com.brabevia.game_bot.armychessflip.dao;

import com.brabevia.game_bot.armychessflip.dao.entity.ChessFlipScoreDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ArmyChessFlipScoreMapper {

    int insert(
            @Param("userId") Long userId,
            @Param("createTime") Long createTime
    );

    ChessFlipScoreDO queryScoreInfo(
            @Param("userId") Long userId
    );

    /**
     * The same row as queryScoreInfo, locked (FOR UPDATE) until the transaction ends.
     */
    ChessFlipScoreDO queryScoreInfoForUpdate(
            @Param("userId") Long userId
    );

    /**
     * The four update methods take absolute new values, not increments;
     * ArmyChessFlipScoreModel.updateScore passes its loaded counts plus one, so the row must be
     * freshly read first or a concurrent result is lost.
     */
    int updateScoreAndBlackWinCount(
            @Param("userId") Long userId,
            @Param("score") int score,
            @Param("blackWinCount") int blackWinCount,
            @Param("blackTotalCount") int blackTotalCount
    );

    int updateScoreAndBlackCount(
            @Param("userId") Long userId,
            @Param("score") int score,
            @Param("blackTotalCount") int blackTotalCount
    );

    int updateScoreAndRedWinCount(
            @Param("userId") Long userId,
            @Param("score") int score,
            @Param("redWinCount") int redWinCount,
            @Param("redTotalCount") int redTotalCount
    );

    int updateScoreAndRedCount(
            @Param("userId") Long userId,
            @Param("score") int score,
            @Param("redTotalCount") int redTotalCount
    );

    List<ChessFlipScoreDO> queryTopScores(@Param("limit") int limit);

    int countPlayersBeforeFree(@Param("userId") Long userId);

}
