/*
 * Wraps the score mapper and caches, per user id, whether a score record has been ensured.
 * initUserScore checks that cache first and queries or inserts only on the first call for a user
 * in this process. Reads convert database rows into models that also carry the mapper and
 * transaction service.
 */
package com.brabevia.game_bot.armychessflip.service.impl;

import com.brabevia.game_bot.armychessflip.dao.ArmyChessFlipScoreMapper;
import com.brabevia.game_bot.armychessflip.dao.entity.ChessFlipScoreDO;
import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipScoreModel;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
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

/**
 * 军棋成绩
 *
 *
 */
@Service
public class ArmyChessFipScoreServiceImpl implements ArmyChessFlipScoreService {

    private static final Logger  log = LoggerFactory.getLogger(ArmyChessFipScoreServiceImpl.class);


    @Autowired
    private ArmyChessFlipScoreMapper chessFlipScoreMapper;

    @Autowired
    private TransactionService transactionService;

    /**
     * Holds only true. An entry means the record was found or inserted during this process's
     * lifetime, so the database is not asked again for that user.
     */
    private final Map<Long, Boolean> scoreExistenceMap = new ConcurrentHashMap<>();

    @Override
    public boolean initUserScore(Long whiteUserId) {

        // ConcurrentHashMap runs this lambda at most once per key at a time, so concurrent first
        // calls for one user in this process don't both insert. If the lambda throws, nothing is
        // cached and the next call tries again. A null user id throws NullPointerException.
        return scoreExistenceMap.computeIfAbsent(whiteUserId, userId -> {

            ArmyChessFlipScoreModel scoreModel = queryScoreInfo(whiteUserId);

            if (scoreModel == null) {

                saveScoreInfo(whiteUserId);

            }

            // The result is true whether the row already existed or was just inserted.
            return true;

        });

    }


    @Override
    public ArmyChessFlipScoreModel queryScoreInfo(Long whiteUserId) {

        ChessFlipScoreDO gomokuScoreDO = chessFlipScoreMapper.queryScoreInfo(whiteUserId);

        return convert(gomokuScoreDO);

    }

    @Override
    public boolean saveScoreInfo(Long userId) {

        // True when the insert affected at least one row; the current time in milliseconds is
        // passed along with the user id.
        return chessFlipScoreMapper.insert(userId,System.currentTimeMillis()) > 0;

    }

    @Override
    public List<ArmyChessFlipScoreModel> queryTopScores(int limit) {
        return convert(chessFlipScoreMapper.queryTopScores(limit));
    }

    @Override
    public int countPlayersBefore(Long userId) {
        return chessFlipScoreMapper.countPlayersBeforeFree(userId);
    }

    private List<ArmyChessFlipScoreModel> convert(List<ChessFlipScoreDO> scores) {

        // A null or empty result from the mapper becomes an empty, unmodifiable list instead of
        // null.
        if (CollectionUtils.isEmpty(scores)) {
            return Collections.emptyList();
        }

        return scores.stream().map(s -> convert(s)).collect(Collectors.toList());

    }

    private ArmyChessFlipScoreModel convert(ChessFlipScoreDO scoreDO) {

        if (scoreDO == null) {
            return null;
        }

        ArmyChessFlipScoreModel scoreModel = new ArmyChessFlipScoreModel();
        scoreModel.setId(scoreDO.getId());
        scoreModel.setUserId(scoreDO.getUserId());
        scoreModel.setScore(scoreDO.getScore());
        scoreModel.setCreateTime(scoreDO.getCreateTime());
        scoreModel.setModifyTime(scoreDO.getModifyTime());

        scoreModel.setBlackTotalCount(scoreDO.getBlackTotalCount());
        scoreModel.setRedTotalCount(scoreDO.getRedTotalCount());

        scoreModel.setRedWinCount(scoreDO.getRedWinCount());
        scoreModel.setBlackWinCount(scoreDO.getBlackWinCount());

        // Models get the mapper and transaction service here; neither comes from the stored row.
        scoreModel.setScoreMapper(chessFlipScoreMapper);

        scoreModel.setTransactionService(transactionService);

        return scoreModel;
    }


}
