/*
 * Implements ReversiGameService by calling ReversiGameMapper and turning each returned row into a
 * ReversiGameModel. Each query fixes a status name (RUNNING or WAIT) and passes it with the chat
 * id, user id or time to the mapper; new games are inserted in WAIT status. Every model built here
 * receives this bean's mapper, score service, user service, transaction service and bot name, plus
 * the chat's language, so all models share the same collaborators.
 */
package com.brabevia.game_bot.reversi.service.impl;

import com.brabevia.game_bot.reversi.dao.ReversiGameMapper;
import com.brabevia.game_bot.reversi.dao.entity.ReversiGamesDO;
import com.brabevia.game_bot.reversi.enums.ReversiGameStatus;
import com.brabevia.game_bot.reversi.models.ReversiExtraInfo;
import com.brabevia.game_bot.reversi.models.ReversiGameModel;
import com.brabevia.game_bot.reversi.service.ReversiGameService;
import com.brabevia.game_bot.reversi.service.ReversiScoreService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LocaleUtil;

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
public class ReversiGameServiceImpl implements ReversiGameService {

    private static final Logger log = LoggerFactory.getLogger(ReversiGameServiceImpl.class);

    @Autowired
    private ReversiGameMapper reversiGameMapper;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private ReversiScoreService reversiScoreService;

    @Autowired
    private UserService userService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Bound from the reversi.bot.username property and handed to every model as its bot name.
     */
    @Value("${reversi.bot.username}")
    private String username;


    @Override
    public ReversiGameModel queryRunningByPlayerUserId(Long userId, Long chatId) {
        // Looks up a RUNNING game in the given chat for the player, then converts it; a missing
        // row yields null.
        return convert(reversiGameMapper.queryByPlayerUserId(userId, ReversiGameStatus.RUNNING.name(), chatId));
    }

    @Override
    public ReversiGameModel queryWaitByUserId(Long userId, Long chatId) {
        // Calls the mapper method queryGomokuGame with the WAIT status, so only games still
        // waiting in that chat are returned.
        return convert(reversiGameMapper.queryGomokuGame(userId, ReversiGameStatus.WAIT.name(), chatId));
    }

    @Override
    public void createGame(Long userId, Long chatId, int size) {
        // A new game starts with an empty extra-info board of the requested size, stored as JSON
        // with WAIT status and the current epoch milliseconds as its time.
        String extraInfo = ReversiExtraInfo.empty(size).toJson();
        reversiGameMapper.insert(userId, extraInfo, ReversiGameStatus.WAIT.name(), chatId, System.currentTimeMillis());
    }

    @Override
    public List<ReversiGameModel> queryAllWaitingGames(Long chatId) {
        return convert(reversiGameMapper.queryAllGames(chatId, ReversiGameStatus.WAIT.name()));
    }

    @Override
    public ReversiGameModel queryById(Long gomokuId) {
        return convert(reversiGameMapper.queryById(gomokuId));
    }

    @Override
    public List<ReversiGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot) {
        // Hands the WAIT status, the time and the batch size to the mapper's status-and-time
        // query; the same query serves the running variant below with a different status.
        return convert(reversiGameMapper.queryGamesByStatusAndTime(ReversiGameStatus.WAIT.name(), timeSpot, batchSize));
    }

    @Override
    public List<ReversiGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot) {
        return convert(reversiGameMapper.queryGamesByStatusAndTime(ReversiGameStatus.RUNNING.name(), timeSpot, batchSize));
    }

    /**
     * A null or empty row list gives an empty list rather than null, so callers can iterate
     * without checks.
     */
    private List<ReversiGameModel> convert(List<ReversiGamesDO> gomokuGamesDOs) {
        if (CollectionUtils.isEmpty(gomokuGamesDOs)) {
            return Collections.emptyList();
        }
        return gomokuGamesDOs.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * Returns null for a null row, which the single-game queries above pass straight through to
     * their callers.
     */
    private ReversiGameModel convert(ReversiGamesDO reversiGamesDO) {
        if (reversiGamesDO == null) {
            return null;
        }
        ReversiGameModel reversiGameModel = new ReversiGameModel();
        reversiGameModel.setId(reversiGamesDO.getId());
        reversiGameModel.setBlackUserId(reversiGamesDO.getBlackUserId());
        reversiGameModel.setWhiteUserId(reversiGamesDO.getWhiteUserId());
        reversiGameModel.setChatId(reversiGamesDO.getChatId());
        // The language comes from the chat's group setting via SysConfigService, with the default
        // locale passed in as well.
        reversiGameModel.setLang(sysConfigService.getGroupLan(reversiGameModel.getChatId(), LocaleUtil.getDefault()));
        reversiGameModel.setCreateTime(reversiGamesDO.getCreateTime());
        reversiGameModel.setModifyTime(reversiGamesDO.getModifyTime());
        reversiGameModel.setExtraInfo(ReversiExtraInfo.from(reversiGamesDO.getExtraInfo()));
        reversiGameModel.setResult(reversiGamesDO.getResult());
        // Enum valueOf throws IllegalArgumentException when the stored status string matches no
        // ReversiGameStatus constant.
        reversiGameModel.setStatus(ReversiGameStatus.valueOf(reversiGamesDO.getStatus()));
        reversiGameModel.setUserId(reversiGamesDO.getUserId());
        // A new model is built on every call, so the collaborators below are set on each instance
        // returned.
        reversiGameModel.setReversiGameMapper(reversiGameMapper);
        reversiGameModel.setReversiScoreService(reversiScoreService);
        reversiGameModel.setUserService(userService);
        reversiGameModel.setTransactionService(transactionService);
        reversiGameModel.setBotName(username);
        return reversiGameModel;
    }

}
