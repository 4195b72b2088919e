package com.brabevia.game_bot.doudizhu.service.impl;

import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;
import com.brabevia.game_bot.doudizhu.service.DdzScoreService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * initUserScore stores nothing and the batch query returns null.
 */
@Service
public class DdzScoreServiceImpl implements DdzScoreService {

    private static final Logger log = LoggerFactory.getLogger(DdzScoreServiceImpl.class);

    @Override
    public void initUserScore(Long userId) {
    }

    @Override
    public List<DdzScoreModel> queryScoreInfos(List<Long> userId) {
        // Returns null rather than an empty list; the interface's single-user default treats both
        // the same way.
        return null;
    }
}
