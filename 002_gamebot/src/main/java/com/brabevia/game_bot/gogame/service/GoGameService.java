/*
 * Declares the game lookups and creation operations used by the Go game flow, keyed by user and
 * chat, plus batched scans for expired waiting or running games that select by status and time.
 */
package com.brabevia.game_bot.gogame.service;

import com.brabevia.game_bot.gogame.model.GoGameModel;

import java.util.List;

public interface GoGameService {

    /**
     * 根据用户ID查询正在进行的游戏
     */
    GoGameModel queryRunningByPlayerUserId(Long userId, Long chatId);

    /**
     * 根据用户ID等待中的一盘游戏
     */
    GoGameModel queryWaitByUserId(Long userId, Long chatId);

    /**
     * 以默认的19路棋盘创建一盘游戏
     */
    default void createGame(Long userId, Long chatId){
        // Delegates to the sized overload with 19, so a game created without a size gets a 19-line
        // board.
        this.createGame(userId, chatId, 19);
    }

    /**
     * 创建一盘游戏
     */
    void createGame(Long userId, Long chatId, int size);

    /**
     * 查询所有等待中的游戏
     */
    List<GoGameModel> queryAllWaitingGames(Long chatId);

    /**
     * 根据游戏ID查询
     */
    GoGameModel queryById(Long goId);

    /**
     * 批量查询过期的等待玩家 （未绑定事务）
     */
    List<GoGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot);

    /**
     * 批量查询过期的进行中玩家 （未绑定事物）
     */
    List<GoGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot);
}
