/*
 * Looks up and creates chess-flip game rows through ChessFlipGameMapper, filtering by the WAIT or
 * RUNNING status name and usually by chat. Each row is turned into a ChessFlipGameModel: its
 * extra-info JSON is parsed into ChessFlipExtraInfo and its status string becomes a
 * ChessFlipGameStatus. Each model is then given the game mapper, the score service, the user
 * service, the transaction service and the configured bot name, so models leave here fully wired.
 * A new game starts in WAIT with empty extra info, and the running and waiting lookups depend on
 * those status names matching what is stored.
 */
package com.brabevia.game_bot.chessflip.service.impl;

import com.brabevia.game_bot.chessflip.dao.ChessFlipGameMapper;
import com.brabevia.game_bot.chessflip.dao.entity.ChessFlipGamesDO;
import com.brabevia.game_bot.chessflip.enums.ChessFlipGameStatus;
import com.brabevia.game_bot.chessflip.models.ChessFlipExtraInfo;
import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.chessflip.service.ChessFlipGameService;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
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
public class ChessFlipGameServiceImpl implements ChessFlipGameService {

    private static final Logger log = LoggerFactory.getLogger(ChessFlipGameServiceImpl.class);

    @Autowired
    private ChessFlipGameMapper chessFlipGameMapper;
    @Autowired
    private ChessFlipScoreService chessFlipScoreService;
    @Autowired
    private UserService userService;
    @Autowired
    private TransactionService transactionService;

    /**
     * Read from the chessflip.bot.username property when the bean is created and copied into every
     * model as its bot name.
     */
    @Value("${chessflip.bot.username}")
    private String username;

    @Override
    public ChessFlipGameModel queryRunningByPlayerUserId(Long userId, Long chatId) {
        // The RUNNING status name is passed as a string, so the lookup depends on the stored
        // status text matching the enum name exactly.
        ChessFlipGamesDO reversiGamesDO = chessFlipGameMapper.queryByPlayerUserId(userId, ChessFlipGameStatus.RUNNING.name(), chatId);
        return convert(reversiGamesDO);
    }

    @Override
    public ChessFlipGameModel queryWaitByUserId(Long userId, Long chatId) {
        // Same lookup style as the running query, but with the WAIT status name and the mapper's
        // queryGomokuGame query.
        ChessFlipGamesDO gomokuGamesDO = chessFlipGameMapper.queryGomokuGame(userId, ChessFlipGameStatus.WAIT.name(), chatId);
        return convert(gomokuGamesDO);
    }

    @Override
    public void createGame(Long userId, Long chatId) {
        // The new row holds the creating user, the JSON of an empty ChessFlipExtraInfo, status
        // WAIT, the chat and the current epoch milliseconds. Nothing is returned, so a caller that
        // needs the game must look it up again, for example with queryWaitByUserId.
        String extraInfo = ChessFlipExtraInfo.empty().toJson();
        chessFlipGameMapper.insert(userId, extraInfo, ChessFlipGameStatus.WAIT.name(), chatId, System.currentTimeMillis());
    }

    @Override
    public List<ChessFlipGameModel> queryAllWaitingGames(Long chatId) {
        return convert(chessFlipGameMapper.queryAllGames(chatId, ChessFlipGameStatus.WAIT.name()));
    }

    @Override
    public ChessFlipGameModel queryById(Long gomokuId) {
        ChessFlipGamesDO gomokuGamesDO = chessFlipGameMapper.queryById(gomokuId);
        return convert(gomokuGamesDO);
    }

    @Override
    public List<ChessFlipGameModel> batchQueryExpiredWaitingGames(int batchSize, Long timeSpot) {
        // The WAIT status, the time point and the row cap go to queryGamesByStatusAndTime, and the
        // mapper's query decides how the time point is compared.
        List<ChessFlipGamesDO> games = chessFlipGameMapper.queryGamesByStatusAndTime(ChessFlipGameStatus.WAIT.name(), timeSpot, batchSize);
        return convert(games);
    }

    @Override
    public List<ChessFlipGameModel> batchQueryExpiredRunningGames(int batchSize, Long timeSpot) {
        List<ChessFlipGamesDO> games = chessFlipGameMapper.queryGamesByStatusAndTime(ChessFlipGameStatus.RUNNING.name(), timeSpot, batchSize);
        return convert(games);
    }

    private List<ChessFlipGameModel> convert(List<ChessFlipGamesDO> gomokuGamesDOs) {
        // A null or empty row list becomes the immutable empty list, so callers can iterate
        // without checking for null.
        if (CollectionUtils.isEmpty(gomokuGamesDOs)) {
            return Collections.emptyList();
        }
        return gomokuGamesDOs.stream().map(this::convert).collect(Collectors.toList());
    }

    private ChessFlipGameModel convert(ChessFlipGamesDO reversiGamesDO) {
        // A missing row gives null, which is how the single-game lookups report that no game was
        // found.
        if (reversiGamesDO == null) {
            return null;
        }
        ChessFlipGameModel gameModel = new ChessFlipGameModel();
        gameModel.setId(reversiGamesDO.getId());
        gameModel.setBlackUserId(reversiGamesDO.getBlackUserId());
        gameModel.setRedUserId(reversiGamesDO.getRedUserId());
        gameModel.setChatId(reversiGamesDO.getChatId());
        gameModel.setCreateTime(reversiGamesDO.getCreateTime());
        gameModel.setModifyTime(reversiGamesDO.getModifyTime());
        gameModel.setExtraInfo(ChessFlipExtraInfo.from(reversiGamesDO.getExtraInfo()));
        gameModel.setResult(reversiGamesDO.getResult());
        // Enum valueOf throws IllegalArgumentException for a status string that matches no
        // constant and NullPointerException for null, so one bad row makes the whole conversion,
        // and any list conversion that includes it, fail.
        gameModel.setStatus(ChessFlipGameStatus.valueOf(reversiGamesDO.getStatus()));
        gameModel.setUserId(reversiGamesDO.getUserId());

        // Every model gets the same collaborator instances this service holds, so the model itself
        // can reach the game mapper, scores, users and transactions.
        gameModel.setChessFlipGameMapper(chessFlipGameMapper);
        gameModel.setChessFlipScoreService(chessFlipScoreService);
        gameModel.setUserService(userService);
        gameModel.setTransactionService(transactionService);

        gameModel.setBotName(username);
        return gameModel;
    }
}
