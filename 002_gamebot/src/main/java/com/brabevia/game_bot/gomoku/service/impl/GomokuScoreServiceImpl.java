/*
 * Spring service that creates, reads and ranks player score records stored through
 * GomokuScoreMapper. initUserScore ensures a score row exists for a user, checking the database
 * only the first time per user in this process. The query methods convert stored rows into
 * GomokuScoreModel objects carrying both the free-play and forbidden-move statistics. The mapper
 * and transaction service are attached to each model so it can persist its own changes.
 */
package com.brabevia.game_bot.gomoku.service.impl;

import com.brabevia.game_bot.gomoku.dao.GomokuScoreMapper;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuScoreDO;
import com.brabevia.game_bot.gomoku.models.GomokuScoreModel;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.service.TransactionService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GomokuScoreServiceImpl implements GomokuScoreService {

    @Autowired
    private GomokuScoreMapper gomokuScoreMapper;

    @Autowired
    private TransactionService transactionService;

    /**
     * Remembers users whose score row is known to exist, so initUserScore skips the database for
     * them. It only ever holds true and is never cleared.
     */
    private Map<Long, Boolean> scoreExistenceMap = new ConcurrentHashMap<>();

    @Override
    public boolean initUserScore(Long userId) {
        // The lambda runs only when the user is not yet in the map. It queries the row and inserts
        // one if missing, and true is then cached. Whenever the method completes it returns true,
        // whether or not an insert happened. If the lambda throws, nothing is cached and the next
        // call retries.
        return scoreExistenceMap.computeIfAbsent(userId, (key) -> {
            GomokuScoreModel scoreModel = queryScoreInfo(userId);
            if (scoreModel == null) {
               saveScoreInfo(userId);
            }
            return true;
        });
    }

    @Override
    public GomokuScoreModel queryScoreInfo(Long userId) {
        GomokuScoreDO gomokuScoreDO = gomokuScoreMapper.queryScoreInfo(userId);
        return convert(gomokuScoreDO);
    }

    @Override
    public boolean saveScoreInfo(Long userId) {
        // Reports success when the insert affects at least one row. The current epoch milliseconds
        // are passed as the creation time.
        return gomokuScoreMapper.insert(userId, System.currentTimeMillis()) > 0;
    }

    @Override
    public List<GomokuScoreModel> queryTopScores(int topx) {
        return convert(gomokuScoreMapper.queryTopScores(topx));
    }

    @Override
    public List<GomokuScoreModel> queryTopForbidScores(int topx) {
        return convert(gomokuScoreMapper.queryTopForbidScores(topx));
    }

    @Override
    public int countPlayersBeforeForbid(Long userId) {
        // The count comes entirely from the mapper query. This and countPlayersBeforeFree differ
        // only in which mapper method they call.
        return gomokuScoreMapper.countPlayersBeforeForbid(userId);
    }

    @Override
    public int countPlayersBeforeFree(Long userId) {
        return gomokuScoreMapper.countPlayersBeforeFree(userId);
    }

    private List<GomokuScoreModel> convert(List<GomokuScoreDO> scores) {
        // Null or empty mapper results become an immutable empty list.
        if (CollectionUtils.isEmpty(scores)) {
            return Collections.emptyList();
        } else {
            return scores.stream().map(this::convert).collect(Collectors.toList());
        }
    }

    private GomokuScoreModel convert(GomokuScoreDO scoreDO) {
        if (scoreDO == null) {
            return null;
        }
        GomokuScoreModel scoreModel = new GomokuScoreModel();
        scoreModel.setId(scoreDO.getId());
        scoreModel.setUserId(scoreDO.getUserId());
        scoreModel.setScore(scoreDO.getScore());
        scoreModel.setCreateTime(scoreDO.getCreateTime());
        scoreModel.setModifyTime(scoreDO.getModifyTime());
        scoreModel.setBlackTotalCount(scoreDO.getBlackTotalCount());
        scoreModel.setWhiteTotalCount(scoreDO.getWhiteTotalCount());
        scoreModel.setWhiteWinCount(scoreDO.getWhiteWinCount());
        scoreModel.setBlackWinCount(scoreDO.getBlackWinCount());

        // Forbidden-move statistics are copied separately from the free-play ones, so both
        // rankings can be served from the same model.
        scoreModel.setForbidScore(scoreDO.getForbidScore());
        scoreModel.setForbidBlackTotalCount(scoreDO.getForbidBlackTotalCount());
        scoreModel.setForbidWhiteTotalCount(scoreDO.getForbidWhiteTotalCount());
        scoreModel.setForbidWhiteWinCount(scoreDO.getForbidWhiteWinCount());
        scoreModel.setForbidBlackWinCount(scoreDO.getForbidBlackWinCount());

        // Attaching the mapper and transaction service lets the returned model save its own score
        // changes.
        scoreModel.setScoreMapper(gomokuScoreMapper);
        scoreModel.setTransactionService(transactionService);

        return scoreModel;
    }


}
