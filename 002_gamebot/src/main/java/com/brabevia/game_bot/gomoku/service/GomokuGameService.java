package com.brabevia.game_bot.gomoku.service;

import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.enums.RulesEnum;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.gomoku.utils.GomokuInitiate;

import java.util.List;

/**
 * Service for five-in-a-row games, looked up by user and chat and by status (waiting or running).
 */
public interface GomokuGameService {

    /**
     * 根据userId查询进行中的普通五子棋对局
     *
     * @param userId
     * @param chatId
     * @return
     */
    GomokuGameModel queryRunningByUserId(Long userId, Long chatId);

    /**
     * 根据userId查询进行中的普通五子棋对局(黑白中名字为userId的对局)
     *
     * @param userId
     * @param chatId
     * @return
     */
    GomokuGameModel queryRunningByPlayerUserId(Long userId, Long chatId);

    /**
     * 查询等待队列中自己创建的对局
     *
     * @param userId
     * @param chatId
     * @return
     */
    GomokuGameModel queryWaitByUserId(Long userId, Long chatId);

    /**
     * Uses GomokuInitiate.DEFAULT_SIZE as the board size.
     */
    default void createGame(Long userId, Long chatId, ModeEnum modeEnum) {
        createGame(userId, chatId, modeEnum, GomokuInitiate.DEFAULT_SIZE);
    }

    void createGame(Long userId, Long chatId, ModeEnum modeEnum, int borderSize);

    /**
     * The overload taking a rule stores that rule with the game; the board-size overloads store no
     * rule.
     */
    void createGame(Long userId, Long chatId, ModeEnum mode, RulesEnum rule);


    /**
     * 查询所有等待中的对局
     *
     * @param chatId
     * @return
     */
    List<GomokuGameModel> queryAllWaitingGames(Long chatId);

    /**
     * 根据对局id查询对局信息
     *
     * @param gomokuId
     * @return
     */
    GomokuGameModel queryById(Long gomokuId);

    /**
     * 批量查询超时的等待中的对局
     *
     * @param batchSize
     * @param timeSpot
     * @return
     */
    List<GomokuGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot);

    /**
     * 批量查询超时的进行中的对局
     *
     * @param batchSize
     * @param timeSpot
     * @return
     */
    List<GomokuGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot);
}
