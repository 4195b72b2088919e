/*
 * Declares game lifecycle operations: app and per-game switches, and creating games, optionally
 * already running, with a message id or a given modify time. It also covers status, extra-info and
 * end-state updates, pre-start records, expiry queries, cash clearing and finished-game history.
 * Games are addressed by a String code or uuid and by chat and owner ids.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.models.GameModel;

import java.util.List;
import java.util.Locale;

/**
 * @description 游戏相关
 */
public interface GameService {
    boolean isGameOn(String gameName);

    boolean isAppOn();

    void closeApp();

    void openApp();

    /**
     * The create overloads differ by an optional String messageId and by whether the game starts
     * as running.
     */
    void createGame(Long chatId, String gameName, String uuid, Long userId, Integer ownerPlayerNum, Locale locale);

    void createRunningGame(Long chatId, String gameName, String uuid, Long userId, Integer ownerPlayerNum, Locale locale);

    void createGame(Long chatId, String gameCode, String messageId, String uuid, Long userId, Integer ownerPlayerNum, Locale locale);

    void createRunningGame(Long chatId, String gameName, String messageId, String uuid, Long userId, Integer ownerPlayerNum, Locale locale);

    /**
     * The only create variant that also takes modifyTime as a long.
     */
    void createRunningGameWithModifyTime(Long chatId, String gameName, String messageId, String uuid, Long userId, Integer ownerPlayerNum, long modifyTime, Locale locale);

    GameModel queryByUuid(String uuid);

    boolean isGameOpenToSpecificChatId(Long chatId);

    /**
     * Takes both an old and a new GameStatus and returns a boolean, as updateExtraInfo does with
     * Strings.
     */
    boolean updateStatus(String gameCode, GameStatus oldStatus, GameStatus newStatus);

    boolean updateExtraInfo(String gameCode, String oldInfo, String newInfo);

    /**
     * Adds an int count and an int version to the status pair.
     */
    boolean updateStatusAndParticipants(String gameCode, GameStatus status, GameStatus newStatus, int updateCount, int version);

    boolean refreshEndPage(String gameCode);

    boolean endGame(String gameCode);

    boolean deleteGame(String gameCode);

    boolean markDeleted(String gameCode);

    int countPlayingGames(long chatId, Long ownerUserId);

    boolean createPreStart(String gameCode, Long userId);

    int countPreStartGames(long chatId, Long ownerUserId);

    boolean deletePreStart(String gameCode);

    /**
     * Takes the span as a long named expiredTimeInMin; the finished-games variant below also takes
     * a batch size.
     */
    List<GameModel> queryExpiredNotFinishedGames(long expiredTimeInMin);

    List<GameModel> queryExpiredFinishedGames(long expiredTimeInMin, int batchSize);

    boolean isGameOpenToSpecificChatId(String gameName, Long chatId);

    void clearCash(int batchSize);

    List<GameModel> listByUuids(List<String> uuids);

    List<GameModel> queryLatestFinishedGames(long userId, GameType gameType, int limit);

    /**
     * The same, only games created since sinceTime (epoch millis).
     */
    List<GameModel> queryLatestFinishedGames(long chatId, GameType gameType, long sinceTime, int limit);
}
