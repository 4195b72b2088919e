/*
 * MyBatis mapper for YcGame bet rows keyed by user id and game uuid, their per-uuid results, and
 * statistics over finished rows. A bet row carries a version, stage, bet cash String, choose value
 * and extra info. Most update methods bind an old value (version, bet cash or stage) next to the
 * new one and return the affected-row count. endGame writes the result status, money transfer and
 * final stage in one call. The remaining queries read recent results, bot win ratios, weekly win
 * counts, consecutive wins and per-player counts.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.BotCountDO;
import com.brabevia.game_bot.dao.entity.PlayCountDO;
import com.brabevia.game_bot.dao.entity.YcGameDO;
import com.brabevia.game_bot.dao.entity.YcGameExtDO;
import com.brabevia.game_bot.dao.entity.YcResultDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface YcGameMapper {

    int createYcGame(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("version") Integer version, @Param("betCash") String betCash, @Param("stage") String stage, @Param("now") Long now);

    int createYcGameExtra(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("version") Integer version, @Param("choose") String choose, @Param("betCash") String betCash, @Param("stage") String stage, @Param("now") Long now, @Param("extraInfo") String extraInfo);

    int createYcResult(@Param("uuid") String uuid, @Param("result") String result, @Param("now") Long now);

    /**
     * Returns null when the user has no bet row for the uuid.
     */
    YcGameDO queryGameBet(@Param("userId")Long userId, @Param("uuid")String uuid);

    YcGameDO queryById(@Param("id")Long id);

    int updateBetCashOnStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("newBetCash") String newBetCash, @Param("oldBetCash") String oldBetCash, @Param("stage") String stage, @Param("now") Long now);

    List<YcGameExtDO> listAllByUuid(@Param("uuid")String uuid);

    YcGameExtDO queryExtById(@Param("id")Long id);

    /**
     * Changes stages for a uuid without binding a user id; updateStagesByUuidV2 adds the user id.
     */
    int updateStagesByUuid(@Param("uuid") String uuid, @Param("newStage") String newStage, @Param("oldStage") String oldStage);

    int updateStagesByUuidV2(@Param("userId")Long userId, @Param("uuid") String uuid, @Param("newStage") String newStage, @Param("oldStage") String oldStage);

    YcResultDO queryResult(@Param("uuid") String uuid);

    List<YcResultDO> chooseLatestBetResult(@Param("type") String type, @Param("lastTime") Long lastTime, @Param("limit") int limit);

    List<YcResultDO> chooseLatestBetResultWithChatId(@Param("type") String type, @Param("chatId") Long chatId, @Param("lastTime") Long lastTime, @Param("limit") int limit);

    /**
     * The OnChooseStage variants also bind a stage, while updateExtraInfo and
     * updateChooseAndExtraInfo bind none. All five bind newVersion and oldVersion.
     */
    int updateChooseOnChooseStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("chooseValue") String chooseValue, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("stage") String stage, @Param("now") long now);

    int updateExtraInfoOnChooseStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("extraInfo") String extraInfo, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("stage") String stage, @Param("now") long now);

    int updateExtraInfo(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("extraInfo") String extraInfo, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("now") long now);

    /**
     * chooseValue is bound as choose for the SQL.
     */
    int updateChooseAndExtraInfoOnChooseStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("choose") String chooseValue, @Param("extraInfo") String extraInfo, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("stage") String stage, @Param("now") long now);

    int updateChooseAndExtraInfo(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("choose") String chooseValue, @Param("extraInfo") String extraInfo, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("now") long now);

    int endGame(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("resultStatus") String resultStatus, @Param("moneyTransfer") String moneyTransfer, @Param("finalStage") String finalStage, @Param("now") long now);

    /************************* 查询最近的游戏 *************************/


    List<YcGameDO> chooseLatestFinishedItems(
            @Param("chatId") Long chatId,@Param("stage") String stage,
            @Param("type") String type,  @Param("limit") int limit);


    /**
     * Takes the same parameters as chooseLatestFinishedItems but maps to a single BotCountDO.
     */
    BotCountDO selectBotWinRatio(
            @Param("chatId") Long chatId, @Param("stage") String stage,
            @Param("type") String type,  @Param("limit") int limit);

    /**
     * This method returns a primitive long and queryConsecutiveWinCount a primitive int, so a null
     * result from either statement makes MyBatis throw rather than return zero.
     */
    long countUserWinCountOfThisWeek(@Param("userId") Long userId, @Param("startTime") long startTime);

    int queryConsecutiveWinCount(
            @Param("userId") Long userId,
            @Param("type") String type,
            @Param("limit") int limit
    );

    /**
     * userId is a primitive long here, so it cannot be null.
     */
    List<PlayCountDO> queryPlayerCount(@Param("userId") long userId);


    int deleteGame(@Param("uuid") String uuid);

}
