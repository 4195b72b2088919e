/*
 * Declares per-user chess-flip score storage: creating and reading a user's row, listing top
 * scores and counting players before a user.
 */
package com.brabevia.game_bot.chessflip.service;

import com.brabevia.game_bot.chessflip.models.ChessFlipScoreModel;

import java.util.List;

public interface ChessFlipScoreService {

    boolean initUserScore(Long userId);

    ChessFlipScoreModel queryScoreInfo(Long whiteUserId);

    boolean saveScoreInfo(Long userId);

    List<ChessFlipScoreModel> queryTopScores(int limit);

    int countPlayersBefore(Long userId);
}
