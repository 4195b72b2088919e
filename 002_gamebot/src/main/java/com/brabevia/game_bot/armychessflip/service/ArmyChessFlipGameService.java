/*
 * Declares game lookups by player, chat, id and status batch, plus creation of a waiting game. The
 * implementation gives null for a missing single game and an empty list when nothing matches.
 */
package com.brabevia.game_bot.armychessflip.service;

import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;

import java.util.List;

/**
 * 军棋翻翻棋 对局
 *
 *
 */
public interface ArmyChessFlipGameService {

    ChessFlipGameModel queryRunningByPlayerUserId(Long userId, Long chatId);

    ChessFlipGameModel queryWaitByUserId(Long userId, Long chatId);

    void createGame(Long userId, Long chatId);

    List<ChessFlipGameModel> queryAllWaitingGames(Long chatId);

    ChessFlipGameModel queryById(Long gomokuId);

    List<ChessFlipGameModel> batchQueryExpiredWaitingGames(int limit, Long expiredTime);

    List<ChessFlipGameModel> batchQueryExpiredRunningGames(int limit, Long expiredTime);

}
