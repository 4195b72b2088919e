/*
 * Implements game lookups and creation on top of GoGameMapper, turning each row into a
 * GoGameModel. Every query passes a GoGameStatus name to the mapper and sends the result through
 * one of the two convert methods. Those give back an empty list instead of a null list, and null
 * for a missing single row. Each converted model receives the mapper, score service, user service,
 * transaction service and bot name, so it can keep working with them after it is returned.
 */
package com.brabevia.game_bot.gogame.service.impl;

import com.brabevia.game_bot.gogame.dao.GoGameMapper;
import com.brabevia.game_bot.gogame.dao.entity.GoGamesDO;
import com.brabevia.game_bot.gogame.enums.GoGameStatus;
import com.brabevia.game_bot.gogame.model.GoExtraInfo;
import com.brabevia.game_bot.gogame.model.GoGameModel;
import com.brabevia.game_bot.gogame.service.GoGameService;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GoGameServiceImpl implements GoGameService {
    private static final Logger log = LoggerFactory.getLogger(GoGameServiceImpl.class);

    @Autowired
    private GoGameMapper chessFlipGameMapper;

    @Autowired
    private GoScoreService chessFlipScoreService;

    @Autowired
    private UserService userService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Bot name read from the go.bot.username property; it is copied into every model built by
     * convert.
     */
    @Value("${go.bot.username}")
    private String username;

    @Override
    public GoGameModel queryRunningByPlayerUserId(Long userId, Long chatId) {
        GoGamesDO goGamesDO = chessFlipGameMapper
                .queryByPlayerUserId(userId, GoGameStatus.RUNNING.name(), chatId);
        return convert(goGamesDO);
    }

    @Override
    public GoGameModel queryWaitByUserId(Long userId, Long chatId) {
        GoGamesDO goGamesDO = chessFlipGameMapper.queryGomokuGame(userId, GoGameStatus.WAIT.name(), chatId);
        return convert(goGamesDO);
    }

    @Override
    public void createGame(Long userId, Long chatId, int size) {
        // A new game starts in WAIT status with an empty board of the requested size stored as
        // JSON, stamped with the current time in milliseconds.
        String extraInfo = GoExtraInfo.empty(size).toJson();
        chessFlipGameMapper.insert(userId, extraInfo, GoGameStatus.WAIT.name(), chatId, System.currentTimeMillis());
    }

    @Override
    public List<GoGameModel> queryAllWaitingGames(Long chatId) {
        return convert(chessFlipGameMapper.queryAllGames(chatId, GoGameStatus.WAIT.name()));
    }

    @Override
    public GoGameModel queryById(Long goId) {
        GoGamesDO goGamesDO = chessFlipGameMapper.queryById(goId);
        return convert(goGamesDO);
    }

    @Override
    public List<GoGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot) {
        // batchSize caps the rows returned, and timeSpot goes straight to the mapper with the WAIT
        // status; the running variant below differs only in the status it passes.
        List<GoGamesDO> games = chessFlipGameMapper.queryGamesByStatusAndTime(GoGameStatus.WAIT.name(), timeSpot, batchSize);
        return convert(games);
    }

    @Override
    public List<GoGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot) {
        List<GoGamesDO> games = chessFlipGameMapper.queryGamesByStatusAndTime(GoGameStatus.RUNNING.name(), timeSpot, batchSize);
        return convert(games);
    }

    /**
     * Maps each row through the single-row convert; a null or empty input gives an immutable empty
     * list rather than null.
     */
    private List<GoGameModel> convert(List<GoGamesDO> GoGamesDOs) {
        if (CollectionUtils.isEmpty(GoGamesDOs)) {
            return Collections.emptyList();
        }
        return GoGamesDOs.stream().map(this::convert).collect(Collectors.toList());
    }

    private GoGameModel convert(GoGamesDO goGamesDO) {
        if (goGamesDO == null) {
            return null;
        }
        GoGameModel goGameModel = new GoGameModel();
        goGameModel.setId(goGamesDO.getId());
        goGameModel.setBlackUserId(goGamesDO.getBlackUserId());
        goGameModel.setWhiteUserId(goGamesDO.getWhiteUserId());
        goGameModel.setChatId(goGamesDO.getChatId());
        goGameModel.setCreateTime(goGamesDO.getCreateTime());
        goGameModel.setModifyTime(goGamesDO.getModifyTime());
        goGameModel.setExtraInfo(GoExtraInfo.from(goGamesDO.getExtraInfo()));
        goGameModel.setResult(goGamesDO.getResult());
        // GoGameStatus.valueOf throws IllegalArgumentException if the stored status text matches
        // no enum constant, and NullPointerException if it is null.
        goGameModel.setStatus(GoGameStatus.valueOf(goGamesDO.getStatus()));
        goGameModel.setUserId(goGamesDO.getUserId());
        // These collaborators are set on each model instance, so the returned model can use them
        // itself.
        goGameModel.setGoGameMapper(chessFlipGameMapper);
        goGameModel.setGoScoreService(chessFlipScoreService);
        goGameModel.setUserService(userService);
        goGameModel.setTransactionService(transactionService);
        goGameModel.setBotName(username);
        return goGameModel;
    }
}
