/*
 * Spring service that creates gomoku games as database rows in the WAIT state and reads them back
 * by player, chat, id or age. Every read passes through convert, which turns the stored row into a
 * GomokuGameModel. convert parses the stored enum names and extra-info JSON and attaches the
 * mapper, score, user and transaction services, the chat language and the bot name. Callers can
 * then act on the returned model without looking these up themselves. Each method is a single
 * mapper call, so this class keeps no state of its own between calls.
 */
package com.brabevia.game_bot.gomoku.service.impl;

import com.brabevia.game_bot.gomoku.dao.GomokuGamesMapper;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuGamesDO;
import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.enums.RulesEnum;
import com.brabevia.game_bot.gomoku.models.GameExtraInfo;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.gomoku.service.GomokuGameService;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GomokuGameServiceImpl implements GomokuGameService {

    @Autowired
    private GomokuGamesMapper gomokuGamesMapper;

    @Autowired
    private GomokuScoreService gomokuScoreService;

    @Autowired
    private UserService userService;

    @Autowired
    private TransactionService transactionService;

    /**
     * The bot username comes from the gomoku.bot.username property and is copied into every model
     * convert builds.
     */
    @Value("${gomoku.bot.username}")
    private String username;

    @Autowired
    private SysConfigService sysConfigService;

    @Override
    public GomokuGameModel queryRunningByUserId(Long userId, Long chatId) {
        // The "ByUserId" and "ByPlayerUserId" variants call different mapper queries with the same
        // status and chat, so they can return different games for one user.
        return convert(gomokuGamesMapper.queryGomokuGame(userId, GameStatus.RUNNING.name(), chatId));
    }

    @Override
    public GomokuGameModel queryRunningByPlayerUserId(Long userId, Long chatId) {
        return convert(gomokuGamesMapper.queryByPlayerUserId(userId, GameStatus.RUNNING.name(), chatId));
    }

    @Override
    public GomokuGameModel queryWaitByUserId(Long userId, Long chatId) {
        return convert(gomokuGamesMapper.queryGomokuGame(userId, GameStatus.WAIT.name(), chatId));
    }

    @Override
    public void createGame(Long userId, Long chatId, ModeEnum modeEnum, int borderSize) {
        String extraInfo = GameExtraInfo.empty(borderSize).toJson();
        // A new game always starts in WAIT with an empty extra-info JSON for the given board size.
        // The creation time is the current epoch milliseconds.
        gomokuGamesMapper.insert(userId, extraInfo, modeEnum.name(), GameStatus.WAIT.name(), chatId, System.currentTimeMillis());
    }

    @Override
    public void createGame(Long userId, Long chatId, ModeEnum mode, RulesEnum rule) {
        String extraInfo = GameExtraInfo.empty(rule).toJson();
        // This variant stores the rule name in its own column and builds the empty extra info from
        // the rule rather than from a board size.
        gomokuGamesMapper.insertWithRule(userId, extraInfo, mode.name(), rule.name(), GameStatus.WAIT.name(), chatId, System.currentTimeMillis());
    }

    @Override
    public List<GomokuGameModel> queryAllWaitingGames(Long chatId) {
        return convert(gomokuGamesMapper.queryAllGames(chatId, GameStatus.WAIT.name()));
    }

    @Override
    public GomokuGameModel queryById(Long gomokuId) {
        return convert(gomokuGamesMapper.queryById(gomokuId));
    }

    @Override
    public List<GomokuGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot) {
        // The status, cut-off time and batch size go straight to the mapper, which does the
        // selection. The two expired-game queries differ only in the status name passed.
        return convert(gomokuGamesMapper.queryGamesByStatusAndTime(GameStatus.WAIT.name(), timeSpot, batchSize));
    }

    @Override
    public List<GomokuGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot) {
        return convert(gomokuGamesMapper.queryGamesByStatusAndTime(GameStatus.RUNNING.name(), timeSpot, batchSize));
    }


    private List<GomokuGameModel> convert(List<GomokuGamesDO> gomokuGamesDOs) {
        // Null or empty results become an immutable empty list, so callers never receive null from
        // the list queries.
        if (CollectionUtils.isEmpty(gomokuGamesDOs)) {
            return Collections.emptyList();
        } else {
            return gomokuGamesDOs.stream().map(this::convert).collect(Collectors.toList());
        }
    }

    /**
     * A missing row maps to null, which the single-game queries pass back unchanged.
     */
    private GomokuGameModel convert(GomokuGamesDO gomokuGamesDO) {
        if (gomokuGamesDO == null) {
            return null;
        }
        GomokuGameModel gomokuGameModel = new GomokuGameModel();
        gomokuGameModel.setId(gomokuGamesDO.getId());
        // valueOf throws IllegalArgumentException when the stored mode or status text does not
        // match an enum constant exactly.
        gomokuGameModel.setMode(ModeEnum.valueOf(gomokuGamesDO.getMode()));
        gomokuGameModel.setBlackUserId(gomokuGamesDO.getBlackUserId());
        gomokuGameModel.setWhiteUserId(gomokuGamesDO.getWhiteUserId());
        gomokuGameModel.setChatId(gomokuGamesDO.getChatId());
        gomokuGameModel.setCreateTime(gomokuGamesDO.getCreateTime());
        gomokuGameModel.setModifyTime(gomokuGamesDO.getModifyTime());
        gomokuGameModel.setExtraInfo(GameExtraInfo.from(gomokuGamesDO.getExtraInfo()));
        gomokuGameModel.setResult(gomokuGamesDO.getResult());
        gomokuGameModel.setStatus(GameStatus.valueOf(gomokuGamesDO.getStatus()));
        gomokuGameModel.setUserId(gomokuGamesDO.getUserId());
        // Rows without a stored rule, including null, empty or whitespace-only text, are read as
        // RulesEnum.NONE. Any other text must match a RulesEnum constant.
        if (StringUtils.isBlank(gomokuGamesDO.getRules())) {
            gomokuGameModel.setRule(RulesEnum.NONE);
        } else {
            gomokuGameModel.setRule(RulesEnum.valueOf(gomokuGamesDO.getRules()));
        }
        // These services are attached to the model so that code holding only the model can persist
        // and score the game.
        gomokuGameModel.setGomokuGamesMapper(gomokuGamesMapper);
        gomokuGameModel.setGomokuScoreService(gomokuScoreService);
        // The chat's configured language is looked up on every conversion, with
        // LocaleUtil.getDefault() passed as the fallback.
        gomokuGameModel.setLang(sysConfigService.getGroupLan(gomokuGameModel.getChatId(), LocaleUtil.getDefault()));
        gomokuGameModel.setUserService(userService);
        gomokuGameModel.setTransactionService(transactionService);
        gomokuGameModel.setBotName(username);
        return gomokuGameModel;
    }
}
