/*
 * Declares two parallel dice families. Per-user games are keyed by a String gameId, and global
 * rounds are keyed by a numeric round number. Each family has create, bet, revert, end, history
 * paging and separate statistics calls. Global rounds also have result records that move from
 * unfinished to finished with a list of rolled values, or to closed.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.service.entity.DiceEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalResultEntity;
import com.brabevia.game_bot.service.entity.DiceStatisticEntity;

import java.util.List;

public interface DiceService {

    /**
     * Interface fields are implicitly public static final, so this is a shared constant.
     */
    String globalDicePrefix = "global_dice_key";

    DiceGlobalResultEntity queryDiceGlobalResult(Long id);

    DiceGlobalResultEntity queryDiceGlobalResultByNumber(int number);

    List<DiceGlobalResultEntity> queryUnFinishedResults();

    List<DiceGlobalResultEntity> queryLatestResults(int count);

    void createGlobalResult(long number);

    /**
     * Records the rolled values for that round. The boolean reports whether the update applied.
     */
    boolean toGlobalResultFinish(long number, List<Integer> result);

    boolean toGlobalResultClose(long number);

    List<DiceGlobalResultEntity> queryDiceGlobalResultHistory(int page, int pageSize);

    int totalDiceGlobalResultCount();


    DiceEntity createGame(Long userId);

    DiceGlobalEntity createGlobalGame(Long userId, int number);

    DiceGlobalEntity queryGlobalGame(Long userId, int number);

    DiceEntity queryGame(String gameId);

    boolean endGame(String gameId);

    boolean endGlobalGame(int number, Long userId, List<Integer> results);

    DiceStatisticEntity queryDiceStatisticInfo(Long userId);

    DiceStatisticEntity queryDiceGlobalStatisticInfo(Long userId);

    boolean updateDiceStatistics(DiceStatisticEntity diceStatisticEntity);

    boolean updateDiceGlobalStatistics(DiceStatisticEntity diceStatisticEntity);

    void betChoose(String gameId, Long userId, String chooseKey);

    void betGlobalChoose(int number, Long userId, Long gameId, String chooseKey);

    void revertChoose(String gameId, Long userId);
    List<DiceGlobalEntity> queryUnFinishedGlobalGames(Long groupId);

    /**
     * Pair this with totalHistoryCount on the same targetId to work out the number of pages.
     */
    List<DiceEntity> queryHistory(String targetId, int page, int pageSize);

    int totalHistoryCount(String targetId);

    void revertGlobalChoose(Long userId, int yearMonthDay, Long gameId);

    void revertAll(String targetId);

    void revertGlobalAll(Long roomId, int game);

    List<DiceGlobalEntity> queryGlobalHistory(String targetId, int page, int pageSize);

    int totalGlobalHistoryCount(String targetId);

    List<DiceGlobalEntity> queryGlobalGames(int game);

    }
