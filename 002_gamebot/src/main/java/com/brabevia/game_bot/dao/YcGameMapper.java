/*
 * Stores per-user bet records under a game uuid, together with a result record keyed by uuid and
 * queries over finished games. A record is created by createYcGame or createYcGameExtra, changed
 * by the stage, choose and extra info updates, and closed by endGame with a result status and
 * money transfer. Many updates pass a stage or an old version next to the new value, and the
 * aggregate queries take chat id, stage, type and a limit.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.BotCountDO;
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
     * Takes userId and uuid together, whereas listAllByUuid returns a list for a uuid alone.
     */
    YcGameDO queryGameBet(@Param("userId") Long userId, @Param("uuid") String uuid);

    int updateBetCashOnStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("newBetCash") String newBetCash, @Param("oldBetCash") String oldBetCash, @Param("stage") String stage, @Param("now") Long now);

    List<YcGameExtDO> listAllByUuid(@Param("uuid") String uuid);

    int updateStagesByUuid(@Param("uuid") String uuid, @Param("newStage") String newStage, @Param("oldStage") String oldStage);

    /**
     * Unlike updateStagesByUuid, this method also takes a userId.
     */
    int updateStagesByUuidV2(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("newStage") String newStage, @Param("oldStage") String oldStage);

    List<YcResultDO> chooseLatestBetResult(@Param("type") String type, @Param("lastTime") Long lastTime, @Param("limit") int limit);

    List<YcResultDO> chooseLatestBetResultWithChatId(@Param("type") String type, @Param("chatId") Long chatId, @Param("lastTime") Long lastTime, @Param("limit") int limit);

    /**
     * Carries oldVersion and newVersion alongside the stage, so the statement can match the stored
     * version and stage before writing.
     */
    int updateChooseOnChooseStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("chooseValue") String chooseValue, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("stage") String stage, @Param("now") long now);

    int updateExtraInfoOnChooseStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("extraInfo") String extraInfo, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("stage") String stage, @Param("now") long now);

    /**
     * The Java parameter named to is bound as now, and unlike the other extra info updates this
     * one takes no stage.
     */
    int updateExtraInfo(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("extraInfo") String extraInfo, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("now") long to);

    int updateChooseAndExtraInfoOnChooseStage(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("choose") String choose, @Param("extraInfo") String extraInfo, @Param("newVersion") Integer newVersion, @Param("oldVersion") Integer oldVersion, @Param("stage") String stage, @Param("now") long now);

    int endGame(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("resultStatus") String resultStatus, @Param("moneyTransfer") String moneyTransfer, @Param("finalStage") String finalStage, @Param("now") long now);

    /**
     * Takes the same chatId, stage, type and limit arguments as selectBotWinRatio, which returns
     * one BotCountDO instead of a list.
     */
    List<YcGameDO> chooseLatestFinishedItems(@Param("chatId") Long chatId, @Param("stage") String stage, @Param("type") String type, @Param("limit") int limit);

    BotCountDO selectBotWinRatio(@Param("chatId") Long chatId, @Param("stage") String stage, @Param("type") String type, @Param("limit") int limit);

    /**
     * Returns a primitive long, as queryConsecutiveWinCount returns an int, so MyBatis throws a
     * binding exception if the statement yields null instead of a number.
     */
    long countUserWinCountOfThisWeek(@Param("userId") Long userId, @Param("startTime") long startTime);

    int queryConsecutiveWinCount(@Param("userId") Long userId, @Param("type") String type, @Param("limit") int limit);
}
