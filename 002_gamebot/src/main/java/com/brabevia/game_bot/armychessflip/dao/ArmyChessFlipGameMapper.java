/*
 * MyBatis mapper for the game rows of this game mode. It creates a game with its creator, status,
 * chat and time, and looks games up by player, chat, status or id. It also moves a game between
 * statuses, rewrites its extra JSON and ends it with a result. Each @Param name is the name the
 * mapped SQL uses for that argument, so renaming one breaks the statement. Times travel as Long
 * values.
 */
package com.brabevia.game_bot.armychessflip.dao;

import com.brabevia.game_bot.armychessflip.dao.entity.ChessFlipGamesDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ArmyChessFlipGameMapper {

    int insert(
            @Param("userId") Long userId,
            @Param("extraInfo") String extraInfo,
            @Param("status") String status,
            @Param("chatId") Long chatId,
            @Param("createTime") Long createTime
    );

    /**
     * Returns a single row or null; MyBatis fails with an error if the statement matches more than
     * one row, and the same holds for queryByPlayerUserId and queryById.
     */
    ChessFlipGamesDO queryGomokuGame(
            @Param("userId") Long userId,
            @Param("status") String status,
            @Param("chatId") Long chatId
    );

    ChessFlipGamesDO queryByPlayerUserId(
            @Param("userId") Long userId,
            @Param("status") String status,
            @Param("chatId") Long chatId

    );

    /**
     * MyBatis returns an empty list, not null, when no game matches; the same holds for
     * queryGamesByStatusAndTime.
     */
    List<ChessFlipGamesDO> queryAllGames(
            @Param("chatId") Long chatId,
            @Param("status") String status
    );

    ChessFlipGamesDO queryById(
            @Param("id") Long id
    );

    /**
     * @return 影响的数据条数
     */
    int updateGameById(
            @Param("id") Long id,
            @Param("redUserId") Long redUserId,
            @Param("blackUserId") Long blackUserId,
            @Param("newStatus") String newStatus,
            @Param("oldStatus") String oldStatus,
            @Param("modifyTime") Long modifyTime
    );


    /**
     * 更新extra信息
     */
    int updateExtraInfo(
            @Param("id") Long id,
            @Param("extraJson") String extraJson,
            @Param("modifyTime") Long modifyTime
    );


    /**
     * 1. 更新extra信息，但是版本号（modifyTime）必须一致才可以更新成功，实现乐观锁
     * 2. 返回成功的更新条数
     */
    int updateExtraInfoV2(
            @Param("id") Long id,
            @Param("extraJson") String extraJson,
            @Param("modifyTime") Long modifyTime,
            @Param("oldModifyTime") Long oldModifyTime
    );

    int endGame(
            @Param("id") Long id,
            @Param("extraJson") String extraJson,
            @Param("result") String result,
            @Param("status") String status,
            @Param("lastStatus") String lastStatus,
            @Param("modifyTime") Long modifyTime
    );

    List<ChessFlipGamesDO> queryGamesByStatusAndTime(
            @Param("status") String status,
            @Param("timeSpot") Long timeSpot,
            @Param("batchSize") int batchSize
    );

}
