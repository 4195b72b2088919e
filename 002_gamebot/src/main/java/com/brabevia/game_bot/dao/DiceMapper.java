/*
 * MyBatis mapper for single dice games keyed by a string game id. A game is inserted with a
 * status, its bet is recorded through updateChoose, and it is then closed in one
 * updateStatusAndResult call carrying the win, outcome and matched bet ids. History is paged per
 * user and status, with a matching total count.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.DiceDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DiceMapper {

  void insert(
      @Param("gameId") String gameId,
      @Param("userId") Long userId,
      @Param("status") String status,
      @Param("now") Long now);

  DiceDO queryDice(@Param("gameId") String gameId);

  int updateChoose(
      @Param("gameId") String gameId,
      @Param("betInfo") String betInfo,
      @Param("now") Long now);

  int updateStatusAndResult(
      @Param("gameId") String gameId,
      @Param("status") String status,
      @Param("win") String win,
      @Param("betInfo") String betInfo,
      @Param("outCome") String outCome,
      @Param("matchBetIds") String matchBetIds,
      @Param("now") Long now);

  List<DiceDO> queryHistory(
      @Param("userId") String userId,
      @Param("status") String status,
      @Param("offset") int offset,
      @Param("limit") int limit);

  /**
   * Takes the same userId and status as queryHistory; pass the same values to both so the total
   * agrees with the pages.
   */
  int totalHistoryCount(
      @Param("userId") String userId,
      @Param("status") String status);
}
