/*
 * Declares storage of bets, choices and results keyed by sender id and game code. It covers
 * creating bets in several forms, and moving cash, choice and extra-info values between given from
 * and to values within a named stage. It also moves whole stages with YcGameStage, records
 * results, ends games, and queries recent results, win counts and player counts.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.models.PlayCountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;

import java.util.List;

public interface YcGameService {

    YcGameModel queryById(Long senderId);

    YcGameModel queryGameBet(Long senderId, String gameName);

    void createGameBet(Long senderId, String gameCode, String item);

    void createChoosingGameBet(Long userId, String gameCode, String value);

    /**
     * The richest create form, carrying the original item, an amount and an ext String.
     */
    void createGameBet(Long senderId, String gameCode, String originItem, String amount, String ext);

    void createGameBetFinish(Long aLong, String gameCode, String item, String item1, String item2);

    void createGameResult(String gameCode, String strResult);

    /**
     * The three cash updates differ only by stage (bet, choose, bet-finish); each takes its from
     * and to amounts as Strings.
     */
    boolean updateBetCashOnBetStage(Long userId, String gameCode, String from, String to);

    boolean updateBetCashOnChooseStage(Long userId, String gameCode, String from, String to);

    boolean updateBetCashOnBetFinishStage(Long userId, String gameCode, String from, String to);

    List<YcGameExtModel> listAllByUuid(String gameCode);

    YcGameExtModel queryExtById(Long extId);

    /**
     * The game-wide form returns an int, while the per-sender overload below returns a boolean.
     */
    int updateStagesByUuid(String gameCode, YcGameStage from, YcGameStage to);

    boolean updateStagesByUuid(Long senderId, String gameCode, YcGameStage from, YcGameStage to);

    YcResultModel queryResultModel(String gameCode);

    /**
     * One overload returns the latest count results for a game; the other returns the latest for
     * one sender, with an int gap.
     */
    List<YcResultModel> chooseLatestBetResult(String gameCode, int count);

    List<YcResultModel> chooseLatestBetResult(String gameCode, Long senderId, int gap);

    List<YcGameModel> chooseLatestFinishedItems(Long senderId, String gameCode, int gap);

    /**
     * Choice and extra-info updates take the stage as a String named stagesOn and take Integer
     * from and to values. The combined forms below add a String remark.
     */
    boolean updateChooseOnChooseStage(Long userId, String gameCode, String stagesOn, Integer from, Integer to);

    boolean updateChooseOnBetFinishedStage(Long userId, String gameCode, String stagesOn, Integer from, Integer to);

    boolean updateExtraInfoOnChooseStage(Long userId, String gameCode, String stagesOn, Integer from, Integer to);

    boolean updateExtraInfoOnBetFinishedStage(Long userId, String gameCode, String stagesOn, Integer from, Integer to);

    boolean updateExtraInfo(Long userId, String gameCode, String stagesOn, Integer from, Integer to);

    boolean updateChooseAndExtraInfoOnChooseStage(Long userId, String gameCode, String stagesOn, String remark, Integer from, Integer to);

    boolean updateChooseAndExtraInfo(Long userId, String gameCode, String stagesOn, String remark, Integer from, Integer to);

    boolean updateChooseAndExtraInfoOnBetFinishedStage(Long userId, String gameCode, String stagesOn, String remark, Integer from, Integer to);

    /**
     * The result status is a YcResultStatus enum, while the bet-finish stage is passed as a
     * String.
     */
    boolean endGame(Long senderId, String gameCode, YcResultStatus status, String betFinishStage);

    boolean deleteGame(String gameCode);

    /**
     * processUuid is a long here, whereas game codes elsewhere in this interface are Strings.
     */
    long countUserWinCountOfThisWeek(Long userId, long processUuid);

    int queryConsecutiveWinCount(Long userId, String gameName, int cycle);

    List<PlayCountModel> queryPlayerCount(long userCount);
}
