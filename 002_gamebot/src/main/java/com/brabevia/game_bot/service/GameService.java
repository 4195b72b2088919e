/*
 * Declares persistence for game sessions identified by a uuid string. This covers creating them
 * with chat, type, message id and status, moving them between GameStatus values, counting playing
 * and pre-start games per chat and user, and finding expired games for cleanup.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.models.GameModel;

import java.util.List;

public interface GameService {

    boolean isGameOn(String getgName);

    void createGame(Long chatId, String uuid, String gType, Long messageId, Integer status);

    void createGame(Long chatId, String uuid, String gType, String playLimit, Long messageId, Integer status);

    GameModel queryByUuid(String uuid);

    boolean isGameOpenToSpecificChatId(Long chatId);

    /**
     * Takes both the expected current status and the new status, so every transition names the
     * state it must start from.
     */
    boolean updateStatus(String uuid, GameStatus preStartStatus, GameStatus startedStatus);

    boolean updateExtraInfo(String uuid, String updateExtraInfo, String version);

    boolean updateStatusAndParticipants(String uuid, GameStatus newStatus, GameStatus preStartStatus, int updateParticipants, int version);

    boolean endGame(String uuid);

    boolean markDeleted(String uuid);

    int countPlayingGames(long chatId, Long currentUserId);

    boolean createPreStart(String uuid, Long currentUserId);

    int countPreStartGames(long chatId, Long currentUserId);

    boolean deletePreStart(String uuid);

    List<GameModel> queryExpiredNotFinishedGames(long gameLimitTimeDbValue);

    List<GameModel> queryExpiredFinishedGames(long gameLimitTimeDbValue, int gameLimit);

    /**
     * Overload that also checks availability for one game type, not only for the chat.
     */
    boolean isGameOpenToSpecificChatId(String gType, Long chatId);

}
