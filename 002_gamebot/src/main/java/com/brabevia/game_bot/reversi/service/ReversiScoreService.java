/*
 * Declares how reversi score records are initialised, read, saved, ranked and counted per user.
 */
package com.brabevia.game_bot.reversi.service;

import com.brabevia.game_bot.reversi.models.ReversiScoreModel;

import java.util.List;

public interface ReversiScoreService {

    boolean initUserScore(Long userId);

    ReversiScoreModel queryScoreInfo(Long whiteUserId);

    boolean saveScoreInfo(Long blackUserId);

    List<ReversiScoreModel> queryTopScores(int limit);

    int countPlayersBefore(Long userId);
}
