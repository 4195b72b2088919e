/*
 * Contract for game rows: finding a game by its waiting creator, by a seated player while it is
 * running, or by id; creating a game; adding and removing seats; and changing a game's status or
 * extra info.
 */
package com.brabevia.game_bot.doudizhu.service;

import com.brabevia.game_bot.doudizhu.enums.DdzGameStatus;
import com.brabevia.game_bot.doudizhu.model.DdzGameModel;

import java.util.List;

public interface DdzGameService {

    DdzGameModel queryWaitByUserId(Long userId, Long chatId);

    DdzGameModel queryRunningByPlayerUserId(Long userId, Long chatId);

    DdzGameModel createGame(Long userId, Long chatId);

    DdzGameModel queryById(Long gameId);

    /**
     * Takes the seat's user id first and the game id second.
     */
    void deleteItem(Long callBackUserId, Long gameId);

    void addItem(Long callBackUserId, Long gameId);

    void updateStatus(Long gameId, DdzGameStatus status);

    void updateExtra(Long gameId, String extraInfo);

    /**
     * At most batchSize games in this status whose last change was before timeSpot.
     */
    List<DdzGameModel> batchQueryExpiredGames(DdzGameStatus status, int batchSize, Long timeSpot);
}
