/*
 * Declares score operations: ensuring a user has a score record, reading and inserting it, listing
 * top scores and counting players before a user.
 */
package com.brabevia.game_bot.armychessflip.service;

import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipScoreModel;

import java.util.List;

/**
 * 军棋成绩
 *
 *
 */
public interface ArmyChessFlipScoreService {

    boolean initUserScore(Long whiteUserId);

    ArmyChessFlipScoreModel queryScoreInfo(Long whiteUserId);

    boolean saveScoreInfo(Long userId);


    List<ArmyChessFlipScoreModel> queryTopScores(int limit);

    int countPlayersBefore(Long userId);

}
