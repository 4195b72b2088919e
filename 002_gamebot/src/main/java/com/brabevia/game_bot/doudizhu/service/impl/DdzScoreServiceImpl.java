/*
 * Creates score rows on demand and reads them by user id, remembering in memory which users were
 * already initialized so that repeat calls skip the database.
 */
package com.brabevia.game_bot.doudizhu.service.impl;

import com.brabevia.game_bot.doudizhu.dao.DdzScoreMapper;
import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;
import com.brabevia.game_bot.doudizhu.service.DdzScoreService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A user's score row is made once, with the table's starting score, the first time the user talks
 * to the bot.
 */
@Service
public class DdzScoreServiceImpl implements DdzScoreService {

    private static final Logger log = LoggerFactory.getLogger(DdzScoreServiceImpl.class);

    @Autowired
    private DdzScoreMapper ddzScoreMapper;

    /**
     * Held per instance and never cleared; it starts empty after a restart, so each user's first
     * call then reaches the database again.
     */
    private final Set<Long> initializedUsers = ConcurrentHashMap.newKeySet();

    @Override
    public void initUserScore(Long userId) {
        if (!initializedUsers.contains(userId)) {
            // The id is added only after the insert returns, so if the insert throws, the next
            // call tries again.
            ddzScoreMapper.insertIgnore(userId, System.currentTimeMillis());
            initializedUsers.add(userId);
        }
    }

    @Override
    public List<DdzScoreModel> queryScoreInfos(List<Long> userId) {
        return ddzScoreMapper.queryByUserIds(userId);
    }
}
