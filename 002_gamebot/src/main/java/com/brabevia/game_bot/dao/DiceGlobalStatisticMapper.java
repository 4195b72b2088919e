/*
 * MyBatis mapper for one statistics row per user in the shared dice game. It creates the row with
 * initStatistics, reads it as a DiceStatisticDO, and overwrites the counts and the string bet
 * totals through updateInfo.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.DiceStatisticDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DiceGlobalStatisticMapper {

  DiceStatisticDO queryStatistics(@Param("userId") Long userId);

  void initStatistics(@Param("userId") Long userId);

  int updateInfo(
      @Param("userId") Long userId,
      @Param("totalCount") int totalCount,
      @Param("winCount") int winCount,
      @Param("totalBet") String totalBet,
      @Param("winBet") String winBet);
}
