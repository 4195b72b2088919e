package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.rank.TopRankModel;

import java.util.List;

/**
 * The recorded top balances of the ranking.
 */
public interface TopRankService {

    /**
     * The latest records, newest first, at most limit.
     */
    List<TopRankModel> queryRecentTops(int limit);
}
