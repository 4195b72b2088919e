/*
 * Reads go through the game mapper and then convert, which runs one more query per game to load
 * its seats, so a batch of n games costs n+1 queries. Creating a game writes the game row and the
 * creator's seat in one transaction. Adding or removing a seat, changing status and changing extra
 * info are each a single mapper call given the current time.
 */
package com.brabevia.game_bot.doudizhu.service.impl;

import com.brabevia.game_bot.doudizhu.dao.DdzGameItemMapper;
import com.brabevia.game_bot.doudizhu.dao.DdzGameMapper;
import com.brabevia.game_bot.doudizhu.dao.entity.DdzGameDO;
import com.brabevia.game_bot.doudizhu.enums.DdzGameStatus;
import com.brabevia.game_bot.doudizhu.model.DdzExtraModel;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;
import com.brabevia.game_bot.doudizhu.service.DdzGameItemService;
import com.brabevia.game_bot.doudizhu.service.DdzGameService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Games and their seats. A game read here carries its seats (in id order) and the services it
 * persists its own changes through.
 */
@Service
public class DdzGameServiceImpl implements DdzGameService {

    private static final Logger log = LoggerFactory.getLogger(DdzGameServiceImpl.class);

    @Autowired
    private DdzGameMapper ddzGameMapper;
    @Autowired
    private DdzGameItemMapper ddzGameItemMapper;
    @Autowired
    private DdzGameItemService ddzGameItemService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public DdzGameModel queryWaitByUserId(Long userId, Long chatId) {
        // Filters by user, chat and the WAIT status name; returns null when the mapper finds no
        // row.
        return convert(ddzGameMapper.queryByUserId(userId, chatId, DdzGameStatus.WAIT.name()));
    }

    @Override
    public DdzGameModel queryRunningByPlayerUserId(Long userId, Long chatId) {
        // Same kind of lookup with the RUNNING status name, through the mapper's player query;
        // null when nothing matches.
        return convert(ddzGameMapper.queryByPlayerUserId(userId, chatId, DdzGameStatus.RUNNING.name()));
    }

    /**
     * The creator takes the first seat.
     */
    @Override
    public DdzGameModel createGame(Long userId, Long chatId) {
        // One timestamp serves as the game's create and modify time and as the seat's time, so all
        // three match.
        long now = System.currentTimeMillis();
        DdzGameDO game = new DdzGameDO();
        game.setUserId(userId);
        game.setChatId(chatId);
        game.setStatus(DdzGameStatus.WAIT.name());
        game.setCreateTime(now);
        game.setModifyTime(now);
        return transactionService.transactionalCall(() -> {
            // The seat insert and convert both read game.getId() right after this, so they depend
            // on the id that this insert generates being set on game.
            ddzGameMapper.insert(game);
            ddzGameItemMapper.insert(game.getId(), userId, now);
            // Converting inside the transaction runs the seat query in the same transaction as the
            // two inserts.
            return convert(game);
        });
    }

    @Override
    public DdzGameModel queryById(Long gameId) {
        return convert(ddzGameMapper.queryById(gameId));
    }

    @Override
    public void deleteItem(Long callBackUserId, Long gameId) {
        ddzGameItemMapper.delete(gameId, callBackUserId);
    }

    @Override
    public void addItem(Long callBackUserId, Long gameId) {
        // This method itself checks neither the seat count nor whether the user already has a
        // seat.
        ddzGameItemMapper.insert(gameId, callBackUserId, System.currentTimeMillis());
    }

    @Override
    public void updateStatus(Long gameId, DdzGameStatus status) {
        ddzGameMapper.updateStatus(gameId, status.name(), System.currentTimeMillis());
    }

    @Override
    public void updateExtra(Long gameId, String extraInfo) {
        ddzGameMapper.updateExtraInfo(gameId, extraInfo, System.currentTimeMillis());
    }

    @Override
    public List<DdzGameModel> batchQueryExpiredGames(DdzGameStatus status, int batchSize, Long timeSpot) {
        // The mapper takes the time before the batch size, the reverse of this method's
        // parameters.
        return ddzGameMapper.queryGamesByStatusAndTime(status.name(), timeSpot, batchSize)
                .stream().map(this::convert).collect(Collectors.toList());
    }

    private DdzGameModel convert(DdzGameDO gameDO) {
        if (gameDO == null) {
            return null;
        }
        DdzGameModel gameModel = new DdzGameModel();
        gameModel.setId(gameDO.getId());
        gameModel.setUserId(gameDO.getUserId());
        // String.valueOf turns a null chat id into the text "null" rather than null.
        gameModel.setChatId(String.valueOf(gameDO.getChatId()));
        // valueOf throws for a null or unknown status name, unlike the EnumUtils lookups used for
        // seats.
        gameModel.setStatus(DdzGameStatus.valueOf(gameDO.getStatus()));
        // Extra info is JSON for DdzExtraModel; when it is blank, the model's extra model stays
        // unset.
        if (StringUtils.isNotBlank(gameDO.getExtraInfo())) {
            gameModel.setExtraModel(GsonUtils.fromJson(DdzExtraModel.class, gameDO.getExtraInfo()));
        }
        gameModel.setCreateTime(gameDO.getCreateTime());
        gameModel.setModifyTime(gameDO.getModifyTime());
        gameModel.setItems(ddzGameItemService.queryItemsByGameId(gameDO.getId()));
        gameModel.setGameService(this);
        gameModel.setTransactionService(transactionService);
        return gameModel;
    }
}
