/*
 * MyBatis mapper for the result row of each shared dice round. A row is inserted with its number,
 * status and open time. It can be read by id, by number or among the latest rows, and its status
 * and result string can be changed. Rows can also be paged by status or listed when they do not
 * have a given finished status.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.DiceGlobalResultDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DiceGlobalResultMapper {

  DiceGlobalResultDO queryResult(@Param("id") Long id);

  List<DiceGlobalResultDO> queryLatestResults(@Param("limit") int limit);

  /**
   * Takes both the new and the old status, and returns the affected row count from MyBatis, so
   * zero means nothing was changed.
   */
  int updateStatus(
      @Param("id") Long id,
      @Param("newStatus") String newStatus,
      @Param("oldStatus") String oldStatus,
      @Param("now") Long now);

  int updateResult(
      @Param("id") Long id,
      @Param("result") String result,
      @Param("now") Long now);

  void insert(
      @Param("num") int num,
      @Param("status") String status,
      @Param("openTime") Long openTime,
      @Param("now") Long now);

  List<DiceGlobalResultDO> queryHistory(
      @Param("status") String status,
      @Param("offset") int offset,
      @Param("limit") int limit);

  int totalHistoryCount(@Param("status") String status);

  List<DiceGlobalResultDO> queryUnFinishedResults(@Param("finishedStatus") String finishedStatus);

  DiceGlobalResultDO queryResultByNumber(@Param("number") int number);
}
