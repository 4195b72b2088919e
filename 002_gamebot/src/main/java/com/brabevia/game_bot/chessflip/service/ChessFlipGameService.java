/*
 * Declares how chess-flip games are created and looked up, mostly within one chat, plus batch
 * lookups of waiting or running games measured against a time point.
 */
package com.brabevia.game_bot.chessflip.service;

import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;

import java.util.List;

public interface ChessFlipGameService {

    ChessFlipGameModel queryRunningByPlayerUserId(Long userId, Long chatId);

    ChessFlipGameModel queryWaitByUserId(Long userId, Long chatId);

    void createGame(Long userId, Long chatId);

    List<ChessFlipGameModel> queryAllWaitingGames(Long chatId);

    ChessFlipGameModel queryById(Long gomokuId);

    /**
     * Both batch lookups take a row cap and a time point, and the implementation sends them to one
     * shared mapper query that differs only by status.
     */
    List<ChessFlipGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot);

    List<ChessFlipGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot);
}
