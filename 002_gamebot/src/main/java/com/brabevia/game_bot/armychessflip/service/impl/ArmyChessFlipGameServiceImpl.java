/*
 * Wraps the game mapper to read and write game rows and turn them into ChessFlipGameModel objects.
 * Status is stored as the enum constant's name and read back through valueOf. Extra info is stored
 * as JSON and read back through ArmyChessFlipExtraInfo.from. Each converted model is handed the
 * mapper, score service, user service, transaction service and bot name, so every model this
 * service returns carries them.
 */
package com.brabevia.game_bot.armychessflip.service.impl;

import com.brabevia.game_bot.armychessflip.dao.ArmyChessFlipGameMapper;
import com.brabevia.game_bot.armychessflip.dao.entity.ChessFlipGamesDO;
import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipGameStatus;
import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipExtraInfo;
import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipGameService;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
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

/**
 * 军棋翻翻棋 对战
 *
 *
 */
@Service
public class ArmyChessFlipGameServiceImpl implements ArmyChessFlipGameService {

    private static final Logger log = LoggerFactory.getLogger(ArmyChessFlipGameServiceImpl.class);

    @Autowired
    private ArmyChessFlipGameMapper chessFlipGameMapper;

    @Autowired
    private ArmyChessFlipScoreService chessFlipScoreService;


    @Autowired
    private UserService userService;

    @Autowired
    private TransactionService transactionService;

    /** bot 用户名 **/
    @Value("${army.chessflip.bot.username}")
    private String username;


    @Override
    public ChessFlipGameModel queryRunningByPlayerUserId(Long userId, Long chatId) {

        // Looks up one game in the chat by user id and the RUNNING status name; when nothing
        // matches, convert turns the null row into null.
        ChessFlipGamesDO reversiGamesDO = chessFlipGameMapper.queryByPlayerUserId(userId, ArmyChessFlipGameStatus.RUNNING.name(), chatId);

        return convert(reversiGamesDO);

    }

    @Override
    public ChessFlipGameModel queryWaitByUserId(Long userId, Long chatId) {

        // Same lookup for the WAIT status; the mapper method has a different name, but its
        // arguments still run user, status, chat.
        ChessFlipGamesDO gomokuGamesDO = chessFlipGameMapper.queryGomokuGame(userId, ArmyChessFlipGameStatus.WAIT.name(), chatId);

        return convert(gomokuGamesDO);

    }

    @Override
    public void createGame(Long userId, Long chatId) {

        // A new game row starts in WAIT, holding the JSON of an empty extra info and the current
        // time in milliseconds.
        String extraInfo = ArmyChessFlipExtraInfo.empty().toJson();

        chessFlipGameMapper.insert(userId, extraInfo, ArmyChessFlipGameStatus.WAIT.name(), chatId, System.currentTimeMillis());

    }

    @Override
    public List<ChessFlipGameModel> queryAllWaitingGames(Long chatId) {

        return convert(chessFlipGameMapper.queryAllGames(chatId, ArmyChessFlipGameStatus.WAIT.name()));

    }

    @Override
    public ChessFlipGameModel queryById(Long gomokuId) {

        ChessFlipGamesDO gomokuGamesDO = chessFlipGameMapper.queryById(gomokuId);

        return convert(gomokuGamesDO);

    }

    @Override
    public List<ChessFlipGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot) {

        // The interface calls these parameters limit and expiredTime. The mapper receives the
        // status first, then timeSpot, then batchSize, and its query decides which rows qualify.
        List<ChessFlipGamesDO> games = chessFlipGameMapper.queryGamesByStatusAndTime(ArmyChessFlipGameStatus.WAIT.name(), timeSpot, batchSize);

        return convert(games);
    }

    @Override
    public List<ChessFlipGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot) {

        // Same query as for waiting games, using the RUNNING status name.
        List<ChessFlipGamesDO> games = chessFlipGameMapper.queryGamesByStatusAndTime(ArmyChessFlipGameStatus.RUNNING.name(), timeSpot, batchSize);

        return convert(games);
    }

    private List<ChessFlipGameModel> convert(List<ChessFlipGamesDO> gomokuGamesDOs) {

        // Null or empty input gives an empty, unmodifiable list, so callers can iterate without a
        // null check.
        if (CollectionUtils.isEmpty(gomokuGamesDOs)) {
            return Collections.emptyList();
        }

        return gomokuGamesDOs.stream().map(g -> this.convert(g)).collect(Collectors.toList());

    }

    private ChessFlipGameModel convert(ChessFlipGamesDO reversiGamesDO) {

        // A missing row gives null, which is what the single-game lookups return when nothing
        // matches.
        if (reversiGamesDO == null) {
            return null;
        }

        ChessFlipGameModel chessFlipGameModel = new ChessFlipGameModel();
        chessFlipGameModel.setId(reversiGamesDO.getId());
        chessFlipGameModel.setBlackUserId(reversiGamesDO.getBlackUserId());
        chessFlipGameModel.setRedUserId(reversiGamesDO.getRedUserId());
        chessFlipGameModel.setChatId(reversiGamesDO.getChatId());
        chessFlipGameModel.setCreateTime(reversiGamesDO.getCreateTime());
        chessFlipGameModel.setModifyTime(reversiGamesDO.getModifyTime());

        // Parses the stored JSON back into an extra-info object, the counterpart of toJson in
        // createGame.
        chessFlipGameModel.setExtraInfo(ArmyChessFlipExtraInfo.from(reversiGamesDO.getExtraInfo()));

        chessFlipGameModel.setResult(reversiGamesDO.getResult());

        // valueOf needs the stored string to equal a constant name exactly; any other value throws
        // IllegalArgumentException.
        chessFlipGameModel.setStatus(ArmyChessFlipGameStatus.valueOf(reversiGamesDO.getStatus()));

        chessFlipGameModel.setUserId(reversiGamesDO.getUserId());

        // The model receives the mapper and the three services here; none of them is part of the
        // stored row.
        chessFlipGameModel.setChessFlipGameMapper(chessFlipGameMapper);

        chessFlipGameModel.setChessFlipScoreService(chessFlipScoreService);

        chessFlipGameModel.setUserService(userService);

        chessFlipGameModel.setTransactionService(transactionService);

        // The bot name comes from army.chessflip.bot.username; PositionModel.parse uses it to remove
        // the "@botName" suffix from commands.
        chessFlipGameModel.setBotName(username);

        return chessFlipGameModel;
    }



}
