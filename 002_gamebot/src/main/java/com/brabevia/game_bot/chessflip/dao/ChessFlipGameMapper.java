/*
 * Declares the MyBatis mapper for chess-flip game rows. MyBatis builds the implementation, binds
 * each method to the mapped statement with the same id, and exposes each argument to that
 * statement under its @Param name. Games are looked up by Long id, or filtered by user, chat and a
 * status string. The insert, update and endGame methods return an int count of affected rows, and
 * the single-row queries each return one ChessFlipGamesDO.
 */
package com.brabevia.game_bot.chessflip.dao;

import com.brabevia.game_bot.chessflip.dao.entity.ChessFlipGamesDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 对局表数据库操作
 */

@Mapper
public interface ChessFlipGameMapper {
    /**
     * 创建游戏
     */
    int insert(@Param("userId") Long userId,
               @Param("extraInfo") String extraInfo,
               @Param("status") String status,
               @Param("chatId") Long chatId,
               @Param("createTime") Long createTime);

    /**
     * 根据红黑选手及状态 查询游戏
     * @param userId 红黑任一选手Id
     * @param status 游戏状态
     * @return 当前游戏
     */
    ChessFlipGamesDO queryGomokuGame(@Param("userId") Long userId,
                                    @Param("status") String status,
                                    @Param("chatId") Long chatId);

    /**
     * Takes the same user, status and chat parameters as queryGomokuGame. Because it returns a
     * single object, MyBatis throws TooManyResultsException if its statement yields more than one
     * row, so callers rely on at most one match.
     */
    ChessFlipGamesDO queryByPlayerUserId(@Param("userId") Long userId,
                                         @Param("status") String status,
                                         @Param("chatId") Long chatId);

    /**
     * 查询群中所有处于某状态的游戏
     * @param chatId 群号
     * @param status 游戏状态
     * @return 游戏列表
     */
    List<ChessFlipGamesDO> queryAllGames(@Param("chatId") Long chatId,
                                         @Param("status") String status);


    /**
     * 根据Id 查询游戏
     * @param id 游戏id
     * @return 游戏
     */
    ChessFlipGamesDO queryById(@Param("id") Long id);

    /**
     * 根据Id 更新游戏
     * @param id 游戏id
     * @param redUserId 红方选手id
     * @param blackUserId 黑方选手id
     * @param newStatus 更新的游戏状态
     * @param oldStatus 源游戏状态
     * @param modifyTime 修改时间
     * @return 更新条数
     */
    int updateGameById(@Param("id") Long id,
                       @Param("redUserId") Long redUserId,
                       @Param("blackUserId") Long blackUserId,
                       @Param("newStatus") String newStatus,
                       @Param("oldStatus") String oldStatus,
                       @Param("modifyTime") Long modifyTime);

    /**
     * 更新游戏扩展信息
     */
    int updateExtraInfo(@Param("id") Long id,
                        @Param("extraJson") String extraJson,
                        @Param("modifyTime") Long modifyTime);

    /**
     * Differs from updateExtraInfo only by the added oldModifyTime argument. A caller can check
     * the returned count against zero to see whether any row was changed.
     */
    int updateExtraInfoV2(@Param("id") Long id,
                        @Param("extraJson") String extraJson,
                        @Param("modifyTime") Long modifyTime,
                          @Param("oldModifyTime") Long oldModifyTime);

    /**
     * 结束游戏
     */
    int endGame(@Param("id") Long id,
                @Param("extraJson") String extraJson,
                @Param("result") String gameResult,
                @Param("status") String status,
                @Param("lastStatus") String lastStatus,
                @Param("modifyTime") Long modifyTime);


    /**
     * Unlike the other finders, this returns a list. batchSize is a primitive int, so it is always
     * bound with a value, while status and timeSpot may be null.
     */
    List<ChessFlipGamesDO> queryGamesByStatusAndTime(
            @Param("status") String status,
            @Param("timeSpot") Long timeSpot,
            @Param("batchSize") int batchSize);

}
