/*
 * Declares MyBatis operations on each user's gomoku score row. A row keeps two separate tracks:
 * score with its black/white win and total counters, and forbidScore with its forbid-prefixed
 * counters. Each track has four update methods, split by colour and by whether a win counter is
 * written with the total. queryScoreInfoForUpdate locks the row, so a read-then-update of a score
 * can run inside one transaction without concurrent changes in between. The two top queries and
 * two count queries read the same two tracks for ranking.
 */
package com.brabevia.game_bot.gomoku.dao;

import com.brabevia.game_bot.gomoku.dao.entity.GomokuScoreDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface GomokuScoreMapper {

  /**
   * Only the user id and creation time are supplied, so every other column takes whatever value
   * the insert statement or table gives it.
   */
  int insert(final @Param("userId") Long userId, final @Param("createTime") Long createTime);

  GomokuScoreDO queryScoreInfo(final @Param("userId") Long userId);

  /**
   * The same row as queryScoreInfo, locked (FOR UPDATE) until the transaction ends.
   */
  GomokuScoreDO queryScoreInfoForUpdate(final @Param("userId") Long userId);

  /**
   * The caller passes the already computed new values, not deltas; for a win both the win counter
   * and the total are written, while the ...Count variant below writes only the total.
   */
  int updateScoreAndBlackWinCount(@Param("userId") final Long userId, @Param("score") final int score,
                                  @Param("blackWinCount") final int blackWinCount, @Param("blackTotalCount") final int blackTotalCount);

  int updateScoreAndBlackCount(@Param("userId") final Long userId, @Param("score") final int score, @Param("blackTotalCount") final int blackTotalCount);

  int updateScoreAndWhiteWinCount(@Param("userId") final Long userId, @Param("score") final int score,
                                  @Param("whiteWinCount") final int whiteWinCount, @Param("whiteTotalCount") final int whiteTotalCount);

  int updateScoreAndWhiteCount(@Param("userId") final Long userId, @Param("score") final int score, @Param("whiteTotalCount") final int whiteTotalCount);

  /**
   * Same pattern as the plain score updates, but these write only the forbid-prefixed columns and
   * leave score untouched.
   */
  int updateForbidScoreAndBlackWinCount(@Param("userId") final Long userId, @Param("forbidScore") final int forbidScore,
                                        @Param("forbidBlackWinCount") final int forbidBlackWinCount, @Param("forbidBlackTotalCount") final int forbidBlackTotalCount);

  int updateForbidScoreAndBlackCount(@Param("userId") final Long userId, @Param("forbidScore") final int forbidScore, @Param("forbidBlackTotalCount") final int forbidBlackTotalCount);

  int updateForbidScoreAndWhiteWinCount(@Param("userId") final Long userId, @Param("forbidScore") final int forbidScore,
                                        @Param("forbidWhiteWinCount") final int forbidWhiteWinCount, @Param("forbidWhiteTotalCount") final int forbidWhiteTotalCount);

  int updateForbidScoreAndWhiteCount(@Param("userId") final Long userId, @Param("forbidScore") final int forbidScore, @Param("forbidWhiteTotalCount") final int forbidWhiteTotalCount);

  /**
   * limit caps how many rows are returned.
   */
  List<GomokuScoreDO> queryTopScores(@Param("limit") final int limit);

  List<GomokuScoreDO> queryTopForbidScores(@Param("limit") final int limit);

  int countPlayersBeforeForbid(@Param("userId") final Long userId);

  int countPlayersBeforeFree(@Param("userId") final Long userId);
}
