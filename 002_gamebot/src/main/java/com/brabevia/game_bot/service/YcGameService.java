/*
 * Declares per-user bet records for this game, keyed by user id and game uuid, which move through
 * YcGameStage values. Many updates come in pairs, one for the choose stage and one for the
 * bet-finished stage, and take a current and a new version, so the caller supplies both the
 * version it read and the version to write. It also records results, lists the latest results and
 * finished items, counts weekly wins from a Monday timestamp, and reports consecutive win streaks
 * capped by maxCount.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;

import java.util.List;

public interface YcGameService {

    YcGameModel queryGameBet(Long uid, String uuid);

    /**
     * This chat-level overload takes a chat id, uuid and game type, unlike the per-user bet
     * overload that follows.
     */
    void createGameBet(Long chatId, String gameUUID, String gType);

    void createGameBet(Long userId, String uuid, String chatId, String betAmount, String playerType);

    void createGameBetFinish(Long userId, String uuid, String choose, String betAmount, String playerType);

    void createGameResult(String uuid, String result);

    boolean updateBetCashOnBetStage(Long currentUserId, String gameUUID, String arg, String originPlayerType);

    boolean updateBetCashOnChooseStage(Long currentUserId, String gameUUID, String betPlayerType, String playerType);

    boolean updateBetCashOnBetFinishStage(Long currentUserId, String gameUUID, String betPlayerType, String playerType);

    List<YcGameExtModel> listAllByUuid(String uuid);

    /**
     * The bulk form across all bets of a game returns an int count, while the per-user overload
     * below returns only a boolean.
     */
    int updateStagesByUuid(String uuid, YcGameStage betFinishStage, YcGameStage endStage);

    boolean updateStagesByUuid(Long uid, String uuid, YcGameStage chooseStage, YcGameStage betFinishStage);

    List<YcResultModel> chooseLatestBetResult(String uuid, int basicCapacity);

    List<YcResultModel> chooseLatestBetResult(String uuid, Long currentUserId, int basicCapacity);

    List<YcGameModel> chooseLatestFinishedItems(Long userId, String playType, int forwardLimit);

    boolean updateChooseOnChooseStage(Long userId, String uuid, String doubleChoose, Integer version, Integer newVersion);

    boolean updateChooseOnBetFinishedStage(Long userId, String uuid, String doubleChoose, Integer version, Integer newVersion);

    boolean updateExtraInfoOnChooseStage(Long userId, String uuid, String ascCols, Integer version, Integer newVersion);

    boolean updateExtraInfoOnBetFinishedStage(Long userId, String uuid, String extraInfo, Integer version, Integer newVersion);

    boolean updateExtraInfo(Long userId, String uuid, String ascCols, Integer version, Integer newVersion);

    boolean updateChooseAndExtraInfoOnChooseStage(Long uid, String uuid, String bet, String extraInfo, Integer version, Integer newVersion);

    boolean updateChooseAndExtraInfoOnBetFinishedStage(Long uid, String uuid, String choose, String bet, Integer version, Integer newVersion);

    boolean endGame(Long uid, String uuid, YcResultStatus origin, String newStatus);

    long countUserWinCountOfThisWeek(Long userId, long mondayTimestamp);

    int queryConsecutiveWinCount(Long userId, String gameType, int maxCount);
}
