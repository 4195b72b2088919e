/*
 * MyBatis mapper for one statistics row per user in the single dice game. It has the same shape as
 * DiceGlobalStatisticMapper: initStatistics creates the row, queryStatistics reads it, and
 * updateInfo overwrites the counts and string bet totals.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.DiceStatisticDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DiceStatisticMapper {

  DiceStatisticDO queryStatistics(@Param("userId") Long userId);

  void initStatistics(@Param("userId") Long userId);

  int updateInfo(
      @Param("userId") Long userId,
      @Param("totalCount") int totalCount,
      @Param("winCount") int winCount,
      @Param("totalBet") String totalBet,
      @Param("winBet") String winBet);
}
