package com.brabevia.game_bot.gomoku.service;

import com.brabevia.game_bot.gomoku.models.GomokuScoreModel;

import java.util.List;

/**
 * Per-user score records, with separate free-rule and forbidden-move scores and rankings.
 */
public interface GomokuScoreService {

    /**
     * 初始化用户积分
     * @param userId
     * @return
     */
    boolean initUserScore(Long userId);

    /**
     * 查询用户积分信息
     * @param userId
     * @return
     */
    GomokuScoreModel queryScoreInfo(Long userId);

    /**
     * 保存积分信息到数据库
     * @param userId
     * @return
     */
    boolean saveScoreInfo(Long userId);

    /**
     * 查询积分排行榜
     * @param topx
     * @return
     */
    List<GomokuScoreModel> queryTopScores(int topx);

    /**
     * 查询禁手积分排行榜
     * @param topx
     * @return
     */
    List<GomokuScoreModel> queryTopForbidScores(int topx);

    /**
     * 获取某位userId之前有多少个用户
     * @param userId
     * @return
     */
    int countPlayersBeforeForbid(Long userId);

    /**
     * 获取某位userId之前有多少个用户
     * @param userId
     * @return
     */
    int countPlayersBeforeFree(Long userId);



}
