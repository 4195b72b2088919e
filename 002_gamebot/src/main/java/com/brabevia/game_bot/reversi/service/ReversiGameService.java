/*
 * Declares the lookup and creation operations for reversi games in a chat, by player, by id and by
 * expiry batch, each returning ReversiGameModel objects.
 */
package com.brabevia.game_bot.reversi.service;

import com.brabevia.game_bot.reversi.models.ReversiGameModel;

import java.util.List;

public interface ReversiGameService {

    ReversiGameModel queryRunningByPlayerUserId(Long blackUserId, Long chatId);

    ReversiGameModel queryWaitByUserId(Long whiteUserId, Long chatId);

    /**
     * Convenience overload that creates the game with a board size of 8.
     */
    default void createGame(Long userId, Long chatId){
        this.createGame(userId, chatId,8);
    }

    void createGame(Long userId, Long chatId, int size);

    List<ReversiGameModel> queryAllWaitingGames(Long chatId);

    ReversiGameModel queryById(Long reversiId);

    List<ReversiGameModel> batchQueryExpiredWaitingGames(int limit, Long time);

    List<ReversiGameModel> batchQueryExpiredRunningGames(int limit, Long time);
}
