/*
 * MyBatis mapper for each user's entry in a numbered shared dice round, keyed by round number and
 * user id. An entry is inserted with a status, its bet is set through updateChoose, and it is then
 * closed through updateStatus with the win, bet info and matched bet ids. Entries can be listed
 * per round, paged per user and status, or selected as unfinished before a given time.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.DiceGlobalDO;
import com.brabevia.game_bot.dao.entity.DiceGlobalFullDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DiceGlobalMapper {

  void insert(
      @Param("number") int number,
      @Param("userId") Long userId,
      @Param("status") String status,
      @Param("now") Long now);

  List<DiceGlobalFullDO> listDiceGlobal(@Param("number") int number);

  int updateChoose(
      @Param("number") int number,
      @Param("userId") Long userId,
      @Param("betInfo") String betInfo,
      @Param("now") Long now);

  /**
   * MyBatis returns the affected row count, so zero means no entry for this number and user was
   * changed.
   */
  int updateStatus(
      @Param("number") int number,
      @Param("userId") Long userId,
      @Param("status") String status,
      @Param("win") String win,
      @Param("betInfo") String betInfo,
      @Param("matchBetIds") String matchBetIds,
      @Param("now") Long now);

  /**
   * userId is a String here, while insert and queryGlobalDice take a Long. offset and limit are
   * row counts, so offset 20 with limit 10 reads the third page of ten.
   */
  List<DiceGlobalFullDO> queryHistory(
      @Param("userId") String userId,
      @Param("status") String status,
      @Param("offset") int offset,
      @Param("limit") int limit);

  int totalHistoryCount(
      @Param("userId") String userId,
      @Param("status") String status);

  DiceGlobalDO queryGlobalDice(
      @Param("userId") Long userId,
      @Param("number") int number);

  List<DiceGlobalFullDO> listUnFinishedDiceGlobal(
      @Param("status") String status,
      @Param("beforeTime") Long beforeTime);
}
