/*
 * Declares the MyBatis operations on stored gomoku games: inserts with or without a rule, and
 * lookups by creator, player, chat, id or status. It also declares updates to players, status,
 * extra JSON and result. MyBatis binds each method to a statement of the same name, and each
 * @Param name becomes the placeholder name in that statement.
 */
package com.brabevia.game_bot.gomoku.dao;

import com.brabevia.game_bot.gomoku.dao.entity.GomokuGamesDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface GomokuGamesMapper {

  int insert(@Param("userId") final Long userId, @Param("extraInfo") final String extraInfo, @Param("mode") final String mode,
             @Param("status") final String status, @Param("chatId") final Long chatId, @Param("createTime") final Long createTime);

  int insertWithRule(@Param("userId") final Long userId, @Param("extraInfo") final String extraInfo, @Param("mode") final String mode,
                     @Param("rule") final String rule, @Param("status") final String status, @Param("chatId") final Long chatId, @Param("createTime") final Long createTime);

  GomokuGamesDO queryGomokuGame(@Param("userId") final Long userId, @Param("status") final String status, @Param("chatId") final Long chatId);

  GomokuGamesDO queryByPlayerUserId(@Param("userId") final Long userId, @Param("status") final String status, @Param("chatId") final Long chatId);

  List<GomokuGamesDO> queryAllGames(@Param("chatId") final Long chatId, @Param("status") final String status);

  GomokuGamesDO queryById(@Param("id") final Long id);

  /**
   * Both the new and the old status are passed, and the returned affected-row count tells the
   * caller whether any row was changed.
   */
  int updateGameById(@Param("id") final Long id, @Param("whiteUserId") final Long whiteUserId, @Param("blackUserId") final Long blackUserId,
                     @Param("newStatus") final String newStatus, @Param("oldStatus") final String oldStatus, @Param("modifyTime") final Long modifyTime);

  int updateExtraInfo(@Param("id") final Long id, @Param("extraJson") final String extraJson, @Param("modifyTime") final Long modifyTime);

  /**
   * Unlike updateExtraInfo this also receives the modify time the caller last read; callers can
   * check the returned row count to see whether the write applied.
   */
  int updateExtraInfoV2(@Param("id") final Long id, @Param("extraJson") final String extraJson, @Param("modifyTime") final Long modifyTime,
                        @Param("oldModifyTime") final Long oldModifyTime);

  /**
   * endGame likewise receives both the target status and the previous status, along with the
   * result and final JSON.
   */
  int endGame(@Param("id") final Long id, @Param("extraJson") final String extraJson, @Param("result") final String result,
              @Param("status") final String status, @Param("lastStatus") final String lastStatus, @Param("modifyTime") final Long modifyTime);

  /**
   * batchSize caps how many rows one call returns, so callers can sweep matching games in chunks.
   */
  List<GomokuGamesDO> queryGamesByStatusAndTime(@Param("status") final String status, @Param("timeSpot") final Long timeSpot, @Param("batchSize") final int batchSize);

  int updateGame(final GomokuGamesDO game);
}
