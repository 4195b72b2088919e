/*
 * Declares per-user score operations: creating a score row once, reading it, listing the top
 * scores and counting how many players rank ahead of a user.
 */
package com.brabevia.game_bot.gogame.service;

import com.brabevia.game_bot.gogame.model.GoScoreModel;

import java.util.List;

public interface GoScoreService {
    /**
     * 初始化用户分数
     */
    boolean initUserScore(Long userId);

    /**
     * 查询分数
     */
    GoScoreModel queryScoreInfo(Long userId);

    /**
     * 保存分数
     */
    boolean saveScoreInfo(Long userId);

    /**
     * 查询排名
     */
    List<GoScoreModel> queryTopScores(int topN);

    /**
     * 查询排名
     */
    int countPlayersBefore(Long userId);

}
