/*
 * Reads and creates chess-flip score rows through ChessFlipScoreMapper and turns them into
 * ChessFlipScoreModel objects. initUserScore checks for a user's row through queryScoreInfo,
 * inserts one through saveScoreInfo if none exists, and remembers the user in an in-memory map.
 * After that, later calls for the same user skip the database. Each model handed out carries this
 * service's mapper and TransactionService.
 */
package com.brabevia.game_bot.chessflip.service.impl;

import com.brabevia.game_bot.chessflip.dao.ChessFlipScoreMapper;
import com.brabevia.game_bot.chessflip.dao.entity.ChessFlipScoreDO;
import com.brabevia.game_bot.chessflip.models.ChessFlipScoreModel;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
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
public class ChessFipScoreServiceImpl implements ChessFlipScoreService {

    private static final Logger log = LoggerFactory.getLogger(ChessFipScoreServiceImpl.class);

    @Autowired
    private ChessFlipScoreMapper chessFlipScoreMapper;
    @Autowired
    private TransactionService transactionService;

    // ConcurrentHashMap<用户ID, 是否存在>
    private final Map<Long, Boolean> scoreExistenceMap = new ConcurrentHashMap<>();

    @Override
    public boolean initUserScore(Long userId) {
        // computeIfAbsent runs the lookup-and-insert at most once per user ID for as long as this
        // instance holds the entry, and ConcurrentHashMap makes other callers for that key wait
        // until it finishes. The stored value is true whatever saveScoreInfo returns. If the
        // lambda throws, no entry is stored and the exception reaches the caller, so the next call
        // tries again. The map lives only in memory, so a new instance checks the database again.
        return scoreExistenceMap.computeIfAbsent(userId, key -> {
            ChessFlipScoreModel scoreModel = queryScoreInfo(userId);
            if (scoreModel == null) {
                saveScoreInfo(userId);
            }
            return true;
        });
    }

    @Override
    public ChessFlipScoreModel queryScoreInfo(Long whiteUserId) {
        ChessFlipScoreDO gomokuScoreDO = chessFlipScoreMapper.queryScoreInfo(whiteUserId);
        return convert(gomokuScoreDO);
    }

    @Override
    public boolean saveScoreInfo(Long userId) {
        // The current epoch milliseconds go in as the row's time, and the result is true only when
        // the mapper reports at least one affected row.
        return chessFlipScoreMapper.insert(userId, System.currentTimeMillis()) > 0;
    }

    @Override
    public List<ChessFlipScoreModel> queryTopScores(int limit) {
        return convert(chessFlipScoreMapper.queryTopScores(limit));
    }

    @Override
    public int countPlayersBefore(Long userId) {
        // Passes straight through to the mapper's countPlayersBeforeFree query, and the count
        // comes back unchanged.
        return chessFlipScoreMapper.countPlayersBeforeFree(userId);
    }

    private List<ChessFlipScoreModel> convert(List<ChessFlipScoreDO> scores) {
        // A null or empty mapper result becomes the immutable shared empty list, so callers never
        // get null from the list queries.
        if (CollectionUtils.isEmpty(scores)) {
            return Collections.emptyList();
        }
        return scores.stream().map(this::convert).collect(Collectors.toList());
    }

    private ChessFlipScoreModel convert(ChessFlipScoreDO scoreDO) {
        // Returns null when no row exists, which is the signal initUserScore uses to decide
        // whether to insert.
        if (scoreDO == null) {
            return null;
        }
        ChessFlipScoreModel scoreModel = new ChessFlipScoreModel();
        scoreModel.setId(scoreDO.getId());
        scoreModel.setUserId(scoreDO.getUserId());
        scoreModel.setScore(scoreDO.getScore());
        scoreModel.setCreateTime(scoreDO.getCreateTime());
        scoreModel.setModifyTime(scoreDO.getModifyTime());
        scoreModel.setBlackTotalCount(scoreDO.getBlackTotalCount());
        scoreModel.setRedTotalCount(scoreDO.getRedTotalCount());
        scoreModel.setRedWinCount(scoreDO.getRedWinCount());
        scoreModel.setBlackWinCount(scoreDO.getBlackWinCount());

        // Each model gets the mapper and transaction service, so a model leaving this service
        // carries its own references to them.
        scoreModel.setScoreMapper(chessFlipScoreMapper);
        scoreModel.setTransactionService(transactionService);
        return scoreModel;
    }
}
