/*
 * Declares the MyBatis mapper for per-user Go score rows. insert creates a row, the query methods
 * read one row, a top list or a count, and four update methods write a score with either the black
 * or the white game counters. The update methods pair by colour; one of each pair also writes the
 * win counter. A safe read-modify-write reads through queryScoreInfoForUpdate and then calls an
 * update in the same transaction, so a concurrent game result cannot overwrite it.
 */
package com.brabevia.game_bot.gogame.dao;

import com.brabevia.game_bot.gogame.dao.entity.GoScoreDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface GoScoreMapper {
    int insert(
            @Param("userId") Long userId,
            @Param("createTime")Long createTime);




    GoScoreDO queryScoreInfo(@Param("userId") Long userId);

    /**
     * The same row as queryScoreInfo, locked (FOR UPDATE) until the transaction ends.
     */
    GoScoreDO queryScoreInfoForUpdate(@Param("userId") Long userId);


    /**
     * Takes the score and both black counters as values to write, so the caller computes the new
     * numbers beforehand.
     */
    int updateScoreAndBlackWinCount(@Param("userId") Long userId,
                                    @Param("score") int score,
                                    @Param("blackWinCount") int blackWinCount,
                                    @Param("blackTotalCount") int blackTotalCount);

    /**
     * The variant that leaves blackWinCount out, so that counter is not among the values written.
     */
    int updateScoreAndBlackCount(@Param("userId") Long userId,
                                 @Param("score") int score,
                                 @Param("blackTotalCount") int blackTotalCount);


    int updateScoreAndWhiteWinCount(@Param("userId") Long userId,
                                    @Param("score") int score,
                                    @Param("whiteWinCount") int whiteWinCount,
                                    @Param("whiteTotalCount") int whiteTotalCount);


    int updateScoreAndWhiteCount(@Param("userId") Long userId,
                                 @Param("score") int score,
                                 @Param("whiteTotalCount") int whiteTotalCount);


    /**
     * limit is an int that bounds the size of the returned list.
     */
    List<GoScoreDO> queryTopScores(@Param("limit") int limit);

    int countPlayersBeforeFree(@Param("userId") Long userId);

}
