/*
 * Implements ReversiScoreService over ReversiScoreMapper, converting each score row into a
 * ReversiScoreModel that carries the mapper and transaction service. initUserScore uses an
 * in-memory map so the check-and-insert of a user's score row runs at most once per user id in
 * this process; the other methods are direct mapper calls followed by conversion.
 */
package com.brabevia.game_bot.reversi.service.impl;

import com.brabevia.game_bot.reversi.dao.ReversiScoreMapper;
import com.brabevia.game_bot.reversi.dao.entity.ReversiScoreDO;
import com.brabevia.game_bot.reversi.models.ReversiScoreModel;
import com.brabevia.game_bot.reversi.service.ReversiScoreService;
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
public class ReversiScoreServiceImpl implements ReversiScoreService {
    private static final Logger log = LoggerFactory.getLogger(ReversiScoreServiceImpl.class);

    @Autowired
    private ReversiScoreMapper reversiScoreMapper;

    @Autowired
    private TransactionService transactionService;

    /**
     * Per-process record of user ids whose score row has already been checked; only the value true
     * is ever stored.
     */
    private final Map<Long, Boolean> scoreExistenceMap = new ConcurrentHashMap<>();


    @Override
    public boolean initUserScore(Long userId) {
        // computeIfAbsent runs the lookup-then-insert only when the id is absent, and concurrent
        // callers for the same id wait for that one run; the result is therefore true on every
        // normal return, and if the lambda throws, nothing is recorded and the next call retries.
        return scoreExistenceMap.computeIfAbsent(userId, key -> {
            ReversiScoreModel scoreModel = queryScoreInfo(userId);
            if (scoreModel == null) {
                saveScoreInfo(userId);
            }
            return true;
        });
    }

    @Override
    public ReversiScoreModel queryScoreInfo(Long whiteUserId) {
        ReversiScoreDO gomokuScoreDO = reversiScoreMapper.queryScoreInfo(whiteUserId);
        return convert(gomokuScoreDO);
    }

    @Override
    public boolean saveScoreInfo(Long userId) {
        // True when the insert reports one or more affected rows; the current epoch milliseconds
        // is stored as the time.
        return reversiScoreMapper.insert(userId, System.currentTimeMillis()) > 0;
    }

    @Override
    public List<ReversiScoreModel> queryTopScores(int limit) {
        return convert(reversiScoreMapper.queryTopScores(limit));
    }

    @Override
    public int countPlayersBefore(Long userId) {
        // Delegates to the mapper's countPlayersBeforeFree query.
        return reversiScoreMapper.countPlayersBeforeFree(userId);
    }

    /**
     * A null or empty row list becomes an empty list.
     */
    private List<ReversiScoreModel> convert(List<ReversiScoreDO> scores) {
        if (CollectionUtils.isEmpty(scores)) {
            return Collections.emptyList();
        }
        return scores.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * Null rows map to null, which queryScoreInfo returns to callers when no score exists.
     */
    private ReversiScoreModel convert(ReversiScoreDO scoreDO) {
        if (scoreDO == null) {
            return null;
        }
        ReversiScoreModel scoreModel = new ReversiScoreModel();
        scoreModel.setId(scoreDO.getId());
        scoreModel.setUserId(scoreDO.getUserId());
        scoreModel.setScore(scoreDO.getScore());
        scoreModel.setCreateTime(scoreDO.getCreateTime());
        scoreModel.setModifyTime(scoreDO.getModifyTime());
        scoreModel.setBlackTotalCount(scoreDO.getBlackTotalCount());
        scoreModel.setWhiteTotalCount(scoreDO.getWhiteTotalCount());
        scoreModel.setWhiteWinCount(scoreDO.getWhiteWinCount());
        scoreModel.setBlackWinCount(scoreDO.getBlackWinCount());
        scoreModel.setScoreMapper(reversiScoreMapper);
        scoreModel.setTransactionService(transactionService);
        return scoreModel;
    }
}
