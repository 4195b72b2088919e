/*
 * Contract for creating and reading per-user score rows.
 */
package com.brabevia.game_bot.doudizhu.service;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public interface DdzScoreService {


    void initUserScore(Long userId);

    List<DdzScoreModel> queryScoreInfos(List<Long> userId);

    /**
     * Wraps the id in a one-element list for the list query and returns its first row, or null
     * when no row comes back.
     */
    default DdzScoreModel queryScoreInfos(Long userId) {
        List<DdzScoreModel> ddzScoreModels = queryScoreInfos(Lists.newArrayList(userId));
        if (CollectionUtils.isEmpty(ddzScoreModels)) {
            return null;
        }
        return ddzScoreModels.get(0);
    }

}
