/*
 * MyBatis mapper for reversi game rows. It inserts a game and looks games up by user, chat, status
 * or id. It also updates the players, the status, the JSON extra info and the end result. Status
 * and result are passed as plain strings. The int-returning update methods report the affected row
 * count, so a return of 0 means no row changed.
 */
package com.brabevia.game_bot.reversi.dao;

import com.brabevia.game_bot.reversi.dao.entity.ReversiGamesDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ReversiGameMapper {

    int insert(@Param("userId") Long userId,
               @Param("extraInfo") String extraInfo,
               @Param("status") String status,
               @Param("chatId") Long chatId,
               @Param("createTime") Long createTime);


    /**
     * Takes the same user, status and chat filters as queryByPlayerUserId and returns one row, or
     * null when nothing matches.
     */
    ReversiGamesDO queryGomokuGame(@Param("userId") Long userId,
                                   @Param("status") String status,
                                   @Param("chatId") Long chatId);

    ReversiGamesDO queryByPlayerUserId(@Param("userId") Long userId,
                                       @Param("status") String status,
                                       @Param("chatId") Long chatId);


    /**
     * Returns every game of the chat that is in the given status.
     */
    List<ReversiGamesDO> queryAllGames(@Param("chatId") Long chatId,
                                       @Param("status") String status);

    ReversiGamesDO queryById(@Param("id") Long id);


    /**
     * Receives both the new and the prior status along with both player ids.
     */
    int updateGameById(@Param("id") Long id,
                       @Param("whiteUserId") Long whiteUserId,
                       @Param("blackUserId") Long blackUserId,
                       @Param("newStatus") String newStatus,
                       @Param("oldStatus") String oldStatus,
                       @Param("modifyTime") Long modifyTime);




    int updateExtraInfo(@Param("id") Long id,
                        @Param("extraJson") String extraJson,
                        @Param("modifyTime") Long modifyTime);

    /**
     * Has the same parameters as updateExtraInfo plus the previous modify time; callers can read
     * the returned count to learn whether a row was written.
     */
    int updateExtraInfoV2(@Param("id") Long id,
                          @Param("extraJson") String extraJson,
                          @Param("modifyTime") Long modifyTime,
                          @Param("oldModifyTime") Long oldModifyTime);

    /**
     * Writes the final JSON, the result text and the status change in one call, given both the new
     * and the prior status.
     */
    int endGame(@Param("id") Long gameId,
                @Param("extraJson") String extraJson,
                @Param("result") String result,
                @Param("status") String status,
                @Param("lastStatus") String lastStatus,
                @Param("modifyTime") Long modifyTime);

    // 按状态和时间批量查询游戏
    List<ReversiGamesDO> queryGamesByStatusAndTime(@Param("status") String status,
                                                   @Param("timeSpot") Long timeSpot,
                                                   @Param("batchSize") int batchSize);
}
