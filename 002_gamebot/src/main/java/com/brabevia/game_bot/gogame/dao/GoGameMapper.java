/*
 * Declares the MyBatis mapper for stored Go games: inserting a game, finding it by id, by user and
 * status, or by chat, and updating its players, status and extra JSON. Each @Param name is the
 * placeholder the bound SQL refers to, so renaming one breaks that binding. Status values travel
 * as plain strings and times as Long values. The int results are the row counts MyBatis reports.
 */
package com.brabevia.game_bot.gogame.dao;

import com.brabevia.game_bot.gogame.dao.entity.GoGamesDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface GoGameMapper {
    int insert(
            @Param("userId") Long userId,
            @Param("extraInfo") String extraInfo,
            @Param("status") String status,
            @Param("chatId") Long chatId,
            @Param("createTime")Long createTime
    );


    GoGamesDO queryGomokuGame(@Param("userId") Long userId,
                              @Param("status") String status,
                              @Param("chatId") Long chatId);


    GoGamesDO queryByPlayerUserId(@Param("userId") Long userId,
                                  @Param("status") String status,
                                  @Param("chatId") Long chatId);

    List<GoGamesDO> queryAllGames(@Param("chatId") Long chatId,
                                  @Param("status") String status);


    GoGamesDO queryById(@Param("id") Long id);


    /**
     * Takes both the new status and an old status alongside the two player ids. The returned count
     * lets the caller see whether a row was actually changed.
     */
    int updateGameById(
            @Param("id") Long id,
            @Param("whiteUserId") Long whiteUserId,
            @Param("blackUserId") Long blackUserId,
            @Param("newStatus") String newStatus,
            @Param("oldStatus") String oldStatus,
            @Param("modifyTime") Long modifyTime);


    int updateExtraInfo(
            @Param("id") Long id,
            @Param("extraJson") String extraJson,
            @Param("modifyTime") Long modifyTime);


    /**
     * Unlike updateExtraInfo, this also receives the previously read modifyTime. A return of 0 is
     * the signal a caller can check after passing it.
     */
    int updateExtraInfoV2(
            @Param("id") Long id,
            @Param("extraJson") String extraJson,
            @Param("modifyTime") Long modifyTime,
            @Param("oldModifyTime") Long oldModifyTime
    );


    /**
     * Writes the final JSON and result together with a status and a lastStatus in one call, so
     * ending a game is a single statement.
     */
    int endGame(@Param("id") Long id,
                @Param("extraJson") String extraJson,
                @Param("result") String result,
                @Param("status") String status,
                @Param("lastStatus") String lastStatus,
                @Param("modifyTime") Long modifyTime);


    /**
     * batchSize is an int that caps how many rows a caller asks for in one call, with timeSpot
     * given as a Long like the other time values here.
     */
    List<GoGamesDO> queryGamesByStatusAndTime(@Param("status") String status,
                                              @Param("timeSpot") Long timeSpot,
                                              @Param("batchSize") int batchSize);
}
