/*
 * Implements score storage on top of GoScoreMapper and turns rows into GoScoreModel objects that
 * carry the mapper and transaction service. initUserScore keeps an in-memory record of the users
 * it has already handled. Because of that record, it consults the database at most once per user
 * for the life of this service object. The other methods go straight to the mapper.
 */
package com.brabevia.game_bot.gogame.service.impl;

import com.brabevia.game_bot.gogame.dao.GoScoreMapper;
import com.brabevia.game_bot.gogame.dao.entity.GoScoreDO;
import com.brabevia.game_bot.gogame.model.GoScoreModel;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.service.TransactionService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GoScoreServiceImpl implements GoScoreService {
    private static final Logger log = LoggerFactory.getLogger(GoScoreServiceImpl.class);

    @Autowired
    private GoScoreMapper chessFlipScoreMapper;

    @Autowired
    private TransactionService transactionService;

    /**
     * Record of user ids already initialised; every value stored is true, and nothing here removes
     * entries.
     */
    private final Map<Long, Boolean> scoreExistenceMap = new ConcurrentHashMap<>();

    /**
     * 初始化用户分数信息
     */
    @Override
    public boolean initUserScore(Long userId) {
        // computeIfAbsent runs the lookup-then-insert at most once per user id and holds back
        // concurrent callers for the same id until it finishes. The method returns true on both
        // first and repeat calls, whether or not a row was inserted.
        return scoreExistenceMap.computeIfAbsent(userId, key -> {
            GoScoreModel scoreModel = this.queryScoreInfo(userId);
            if (scoreModel == null) {
                this.saveScoreInfo(userId);
            }
            return true;
        });
    }

    /**
     * 查询某个用户分数信息
     */
    @Override
    public GoScoreModel queryScoreInfo(Long userId) {
        GoScoreDO GoScoreDO = chessFlipScoreMapper.queryScoreInfo(userId);
        return convert(GoScoreDO);
    }

    /**
     * 保存用户分数信息
     */
    @Override
    public boolean saveScoreInfo(Long userId) {
        // Reports success when the mapper says at least one row was inserted; the row is stamped
        // with the current time in milliseconds.
        return chessFlipScoreMapper.insert(userId, System.currentTimeMillis()) > 0;
    }

    /**
     * 查询排行榜前limit名
     */
    @Override
    public List<GoScoreModel> queryTopScores(int limit) {
        return convert(chessFlipScoreMapper.queryTopScores(limit));
    }

    /**
     * 查询排名自由分在某个用户前面的用户数量
     */
    @Override
    public int countPlayersBefore(Long userId) {
        // Delegates to the mapper's countPlayersBeforeFree query without further checks.
        return chessFlipScoreMapper.countPlayersBeforeFree(userId);
    }

    private List<GoScoreModel> convert(List<GoScoreDO> scores){
        if (CollectionUtils.isEmpty(scores)) {
            return Collections.emptyList();
        }
        return scores.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * Returns null for a missing row, so queryScoreInfo yields null for a user without a score,
     * which is the case initUserScore tests for.
     */
    private GoScoreModel convert(GoScoreDO scoreDO) {
        if (scoreDO == null) {
            return null;
        }
        GoScoreModel scoreModel = new GoScoreModel();
        scoreModel.setId(scoreDO.getId());
        scoreModel.setUserId(scoreDO.getUserId());
        scoreModel.setScore(scoreDO.getScore());
        scoreModel.setCreateTime(scoreDO.getCreateTime());
        scoreModel.setModifyTime(scoreDO.getModifyTime());
        scoreModel.setBlackTotalCount(scoreDO.getBlackTotalCount());
        scoreModel.setWhiteTotalCount(scoreDO.getWhiteTotalCount());
        scoreModel.setWhiteWinCount(scoreDO.getWhiteWinCount());
        scoreModel.setBlackWinCount(scoreDO.getBlackWinCount());
        scoreModel.setScoreMapper(chessFlipScoreMapper);
        scoreModel.setTransactionService(transactionService);
        return scoreModel;
    }
}
