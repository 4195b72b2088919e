/*
 * Declares the storage operations for gomoku game records: inserting a game, looking it up by
 * user, chat, id or status, updating players, extra JSON and status, ending it, and scanning by
 * status and time. The @Param names bind each argument by name for MyBatis.
 * GomokuGamesMapperProxyImpl implements it over GomokuGamesMapper plus an in-memory cache of
 * running games.
 */
package com.brabevia.game_bot.gomoku.proxydao;

import com.brabevia.game_bot.gomoku.dao.entity.GomokuGamesDO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * GomokuGamesMapper代理
 */
public interface GomokuGamesMapperProxy {

    /**
     * Returns the mapper's int result for the insert.
     */
    int insert(@Param("userId") Long userId,
               @Param("extraInfo") String extraInfo,
               @Param("mode") String mode,
               @Param("status") String status,
               @Param("chatId") Long chatId,
               @Param("createTime") Long createTime);

    /**
     * Same as insert but also stores the rule value.
     */
    int insertWithRule(@Param("userId") Long userId,
               @Param("extraInfo") String extraInfo,
               @Param("mode") String mode,
               @Param("rule") String rule,
               @Param("status") String status,
               @Param("chatId") Long chatId,
               @Param("createTime") Long createTime);

    /**
     * In the implementation, a RUNNING status is answered from the cache first, looked up by
     * userId and chatId.
     */
    GomokuGamesDO queryGomokuGame(@Param("userId") Long userId,
                                  @Param("status") String status,
                                  @Param("chatId") Long chatId);

    /**
     * For RUNNING status, the implementation uses the same cache lookup as queryGomokuGame before
     * asking the mapper.
     */
    GomokuGamesDO queryByPlayerUserId(@Param("userId") Long userId,
                                            @Param("status") String status,
                                            @Param("chatId") Long chatId);

    List<GomokuGamesDO> queryAllGames(@Param("chatId") Long chatId,
                                      @Param("status") String status);

    GomokuGamesDO queryById(@Param("id") Long id);

    /**
     * Both the new and the old status are passed; in the implementation, a cached game moving to
     * RUNNING is updated in memory and returns 1.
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
     * oldModifyTime is the version the caller read; in the implementation, a cached game whose
     * modifyTime differs returns 0 and nothing changes.
     */
    int updateExtraInfoV2(@Param("id") Long id,
                        @Param("extraJson") String extraJson,
                        @Param("modifyTime") Long modifyTime,
                          @Param("oldModifyTime") Long oldModifyTime);


    /**
     * The implementation drops the game from the cache before writing to the mapper.
     */
    int endGame(@Param("id") Long id,
                 @Param("extraJson") String extraJson,
                @Param("result") String result,
                @Param("status") String status,
                @Param("lastStatus") String lastStatus,
                @Param("modifyTime") Long modifyTime);

    /**
     * batchSize is passed to the mapper for non-RUNNING statuses only.
     */
    List<GomokuGamesDO> queryGamesByStatusAndTime(@Param("status") String status,
                                                   @Param("timeSpot") Long timeSpot,
                                                   @Param("batchSize") int batchSize);


}
