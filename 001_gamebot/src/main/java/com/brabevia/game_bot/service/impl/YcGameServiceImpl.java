/*
 * Spring service that turns game bet requests into YcGameMapper calls and converts the returned
 * database rows into model objects. Create and update calls add the current epoch-millisecond
 * time, and pass game stages to the mapper as enum name strings. Update calls send both the new
 * value and the old one (bet cash or version), often with the stage the row is expected to be in.
 * They report success only when the mapper returns a count above zero. Read calls map a null row
 * to null, and a null or empty list to an immutable empty list.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.YcGameMapper;
import com.brabevia.game_bot.dao.entity.PlayCountDO;
import com.brabevia.game_bot.dao.entity.YcGameDO;
import com.brabevia.game_bot.dao.entity.YcGameExtDO;
import com.brabevia.game_bot.dao.entity.YcResultDO;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.models.PlayCountModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.service.YcGameService;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class YcGameServiceImpl implements YcGameService {

    @Autowired
    private YcGameMapper ycGameMapper;

    /**
     * Works out the epoch milliseconds of the most recent 08:00 in Asia/Shanghai time and prints
     * them. This is the same calculation chooseLatestBetResult(type, chatId, limit) uses for its
     * window start. For example, run at 07:30 Beijing time it gives 08:00 of the day before, and
     * run at 09:00 it gives 08:00 of the same day.
     */
    public static void main(String[] args) {
        ZoneId beijingZone = ZoneId.of("Asia/Shanghai");

        // 获取当前的北京时间
        LocalDateTime now = LocalDateTime.now(beijingZone);

        // 设置当天的早上8点
        LocalDateTime todayEightAM = now.with(LocalTime.of(8, 0, 0, 0));

        // 如果当前时间在8点之前，返回前一天的8点
        LocalDateTime lastEightAM = now.isBefore(todayEightAM) ? todayEightAM.minusDays(1) : todayEightAM;

        // atZone reads the local date-time as Beijing wall-clock time, so the instant and the
        // epoch millis come out in absolute UTC terms.
        ZonedDateTime zonedDateTime = lastEightAM.atZone(beijingZone);

        long lastTime = zonedDateTime.toInstant().toEpochMilli();
        System.out.println(lastTime);
    }

    @Override
    public YcGameModel queryById(Long id) {
        // A missing row comes back from the mapper as null and goes through convert unchanged as
        // null.
        return convert(ycGameMapper.queryById(id));
    }

    @Override
    public YcGameModel queryGameBet(Long userId, String uuid) {
        return convert(ycGameMapper.queryGameBet(userId, uuid));
    }

    @Override
    public void createGameBet(Long userId, String uuid, String betCash) {
        // Differs from createChoosingGameBet only in the stage written for the new game: BET here,
        // CHOOSE there.
        ycGameMapper.createYcGame(userId, uuid, 0, betCash, YcGameStage.BET.name(), System.currentTimeMillis());
    }

    @Override
    public void createChoosingGameBet(Long userId, String uuid, String betCash) {
        ycGameMapper.createYcGame(userId, uuid, 0, betCash, YcGameStage.CHOOSE.name(), System.currentTimeMillis());
    }

    @Override
    public void createGameBet(Long userId, String uuid, String choose, String betCash, String extraInfo) {
        // This overload also stores choose and extraInfo through createYcGameExtra.
        // createGameBetFinish is the same call with stage BET_FINISH instead of BET.
        ycGameMapper.createYcGameExtra(userId, uuid, 0, choose, betCash, YcGameStage.BET.name(), System.currentTimeMillis(), extraInfo);
    }

    @Override
    public void createGameBetFinish(Long userId, String uuid, String choose, String betCash, String extraInfo) {
        ycGameMapper.createYcGameExtra(userId, uuid, 0, choose, betCash, YcGameStage.BET_FINISH.name(), System.currentTimeMillis(), extraInfo);
    }

    @Override
    public void createGameResult(String uuid, String result) {
        // Stores the result text for a game uuid, stamped with the current time.
        ycGameMapper.createYcResult(uuid, result, System.currentTimeMillis());
    }

    @Override
    public boolean updateBetCashOnBetStage(Long userId, String uuid, String newBetCash, String oldBetCash) {
        long now = System.currentTimeMillis();
        // Passes the old bet cash and the BET stage next to the new cash. False means the mapper
        // reported zero (or fewer) affected rows, so callers must check the return value.
        return ycGameMapper.updateBetCashOnStage(userId, uuid, newBetCash, oldBetCash, YcGameStage.BET.name(), now) > 0;
    }

    @Override
    public boolean updateBetCashOnChooseStage(Long userId, String uuid, String newBetCash, String oldBetCash) {
        long now = System.currentTimeMillis();
        // Same as updateBetCashOnBetStage, but with CHOOSE as the expected stage.
        return ycGameMapper.updateBetCashOnStage(userId, uuid, newBetCash, oldBetCash, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateBetCashOnBetFinishStage(Long userId, String uuid, String newBetCash, String oldBetCash) {
        long now = System.currentTimeMillis();
        // Same as updateBetCashOnBetStage, but with BET_FINISH as the expected stage.
        return ycGameMapper.updateBetCashOnStage(userId, uuid, newBetCash, oldBetCash, YcGameStage.BET_FINISH.name(), now) > 0;
    }

    @Override
    public int updateStagesByUuid(String uuid, YcGameStage newStage, YcGameStage oldStage) {
        // Returns the mapper's raw count, unlike the userId overload below, which folds the count
        // into a boolean.
        return ycGameMapper.updateStagesByUuid(uuid, newStage.name(), oldStage.name());
    }

    @Override
    public boolean updateStagesByUuid(Long userId, String uuid, YcGameStage newStage, YcGameStage oldStage) {
        // Narrows the update by userId as well, through updateStagesByUuidV2.
        return ycGameMapper.updateStagesByUuidV2(userId, uuid, newStage.name(), oldStage.name()) > 0;
    }

    @Override
    public boolean updateChooseOnChooseStage(Long userId, String uuid, String chooseValue, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Passes the version pair with the CHOOSE stage. A caller typically sends oldVersion as
        // read and newVersion as the next value.
        return ycGameMapper.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateChooseOnBetFinishedStage(Long userId, String uuid, String chooseValue, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Reuses the mapper's updateChooseOnChooseStage statement; only the stage argument,
        // BET_FINISH, separates this from updateChooseOnChooseStage.
        return ycGameMapper.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion, YcGameStage.BET_FINISH.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfoOnChooseStage(Long userId, String uuid, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Same version pair and CHOOSE stage pattern as updateChooseOnChooseStage, applied to
        // extraInfo.
        return ycGameMapper.updateExtraInfoOnChooseStage(userId, uuid, extraInfo, newVersion, oldVersion, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfoOnBetFinishedStage(Long userId, String uuid, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Same mapper statement as updateExtraInfoOnChooseStage with BET_FINISH as the stage
        // argument.
        return ycGameMapper.updateExtraInfoOnChooseStage(userId, uuid, extraInfo, newVersion, oldVersion, YcGameStage.BET_FINISH.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfo(Long userId, String uuid, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // No stage argument is passed here; only userId, uuid and the version pair go with the new
        // extraInfo.
        return ycGameMapper.updateExtraInfo(userId, uuid, extraInfo, newVersion, oldVersion, now) > 0;
    }

    @Override
    public boolean updateChooseAndExtraInfoOnChooseStage(Long userId, String uuid, String choose, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Writes choose and extraInfo in one mapper call, so both change under the same version
        // check.
        return ycGameMapper.updateChooseAndExtraInfoOnChooseStage(userId, uuid, choose, extraInfo, newVersion, oldVersion, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateChooseAndExtraInfo(Long userId, String uuid, String choose, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Stage-free variant of updateChooseAndExtraInfoOnChooseStage.
        return ycGameMapper.updateChooseAndExtraInfo(userId, uuid, choose, extraInfo, newVersion, oldVersion, now) > 0;
    }

    @Override
    public boolean updateChooseAndExtraInfoOnBetFinishedStage(Long userId, String uuid, String choose, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Reuses the ChooseStage mapper statement with BET_FINISH as the stage argument.
        return ycGameMapper.updateChooseAndExtraInfoOnChooseStage(userId, uuid, choose, extraInfo, newVersion, oldVersion, YcGameStage.BET_FINISH.name(), now) > 0;

    }

    @Override
    public boolean endGame(Long userId, String uuid, YcResultStatus resultStatus, String moneyTransfer) {
        long now = System.currentTimeMillis();
        // Writes the result status name, the money transfer and the CHOOSE_FINISH stage together.
        // chooseLatestFinishedItems later filters on that same stage name.
        return ycGameMapper.endGame(userId, uuid, resultStatus.name(), moneyTransfer,  YcGameStage.CHOOSE_FINISH.name(), now) > 0;
    }

    @Override
    public boolean deleteGame(String uuid) {
        // True when the mapper reports at least one deleted row for the uuid.
        return ycGameMapper.deleteGame(uuid) > 0;
    }

    @Override
    public long countUserWinCountOfThisWeek(Long userId, long thisWeekStartTimestamp) {
        // The week start timestamp is computed by the caller; it is handed to the mapper
        // unchanged.
        return ycGameMapper.countUserWinCountOfThisWeek(userId, thisWeekStartTimestamp);
    }

    @Override
    public int queryConsecutiveWinCount(Long betUserId, String type, int limit) {
        return ycGameMapper.queryConsecutiveWinCount(betUserId, type, limit);
    }

    @Override
    public List<PlayCountModel> queryPlayerCount(long chatId) {
        // Goes through convertList, which, unlike the other list converters here, drops null rows
        // before mapping.
        return convertList(ycGameMapper.queryPlayerCount(chatId), this::convert);
    }

    @Override
    public YcResultModel queryResultModel(String uuid) {
        return convert(ycGameMapper.queryResult(uuid));
    }

    @Override
    public List<YcResultModel> chooseLatestBetResult(String type, int limit) {
        // The window covers the last seven days: 1000*60*60*24*7 = 604,800,000 ms. That is below
        // the int maximum of about 2.147 billion, so the int arithmetic does not overflow before
        // the subtraction from a long.
        long lastTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
        return convertResult(ycGameMapper.chooseLatestBetResult(type, lastTime, limit));
    }

    @Override
    public List<YcResultModel> chooseLatestBetResult(String type, Long chatId, int limit) {
        // Unlike the overload above, the window here starts at the most recent 08:00 Beijing time,
        // not seven days back. Called at 06:00 Beijing time, it returns results since 08:00 of the
        // previous day; at 20:00, since 08:00 that day.
        ZoneId beijingZone = ZoneId.of("Asia/Shanghai");
        // 获取当前的北京时间
        LocalDateTime now = LocalDateTime.now(beijingZone);
        // 设置当天的早上8点
        LocalDateTime todayEightAM = now.with(LocalTime.of(8, 0, 0, 0));
        // 如果当前时间在8点之前，返回前一天的8点
        LocalDateTime lastEightAM = now.isBefore(todayEightAM) ? todayEightAM.minusDays(1) : todayEightAM;
        ZonedDateTime zonedDateTime = lastEightAM.atZone(beijingZone);
        long lastTime = zonedDateTime.toInstant().toEpochMilli();
        return convertResult(ycGameMapper.chooseLatestBetResultWithChatId(type, chatId, lastTime, limit));
    }

    @Override
    public List<YcGameExtModel> listAllByUuid(String uuidStr) {
        return convertExt(ycGameMapper.listAllByUuid(uuidStr));
    }

    @Override
    public YcGameExtModel queryExtById(Long id) {
        return convertExt(ycGameMapper.queryExtById(id));
    }

    @Override
    public List<YcGameModel> chooseLatestFinishedItems(Long chatId, String type, int limit) {
        // Passes CHOOSE_FINISH, the stage name endGame writes.
        return convert(ycGameMapper.chooseLatestFinishedItems(chatId, YcGameStage.CHOOSE_FINISH.name(), type, limit));
    }

    /**
     * A null or empty input returns Collections.emptyList(), which callers cannot add to. Null
     * elements are filtered out before the function runs, so the function never receives null.
     */
    private <T, U> List<T> convertList(List<U> list, Function<U, T> function) {
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        return list.stream().filter(Objects::nonNull).map(function).collect(Collectors.toList());
    }

    /**
     * Null elements are not filtered here; each one becomes a null entry in the result, because
     * convert(YcGameDO) returns null.
     */
    private List<YcGameModel> convert(List<YcGameDO> ycGames) {
        if (CollectionUtils.isEmpty(ycGames)) {
            return Collections.emptyList();
        }

        return ycGames.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * As with convert(List), null rows map to null entries rather than being removed.
     */
    private List<YcResultModel> convertResult(List<YcResultDO> ycGames) {
        if (CollectionUtils.isEmpty(ycGames)) {
            return Collections.emptyList();
        }

        return ycGames.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * The game name is set only when GameType.fromCode recognises the stored type. For an unknown
     * code, the field stays as PlayCountModel leaves it.
     */
    private PlayCountModel convert(PlayCountDO playCountDO) {
        if (playCountDO == null) {
            return null;
        }

        PlayCountModel playCountModel = new PlayCountModel();
        playCountModel.setUserId(playCountDO.getUserId());
        playCountModel.setCount(playCountDO.getCount());
        GameType gameType = GameType.fromCode(playCountDO.getType());
        if (gameType != null) {
            playCountModel.setGameName(gameType.getName());
        }
        return playCountModel;
    }

    /**
     * Null rows map to null entries through convertExt(YcGameExtDO).
     */
    private List<YcGameExtModel> convertExt(List<YcGameExtDO> ycGames) {
        if (CollectionUtils.isEmpty(ycGames)) {
            return Collections.emptyList();
        }

        return ycGames.stream().map(this::convertExt).collect(Collectors.toList());
    }

    /**
     * Copies every column the model carries, including version, which the update methods need as
     * oldVersion.
     */
    private YcGameModel convert(YcGameDO ycGameDO) {
        if (ycGameDO == null) {
            return null;
        }

        YcGameModel ycGameModel = new YcGameModel();
        ycGameModel.setChoose(ycGameDO.getChoose());
        ycGameModel.setBetCash(ycGameDO.getBetCash());
        ycGameModel.setCreateTime(ycGameDO.getCreateTime());
        ycGameModel.setModifyTime(ycGameDO.getModifyTime());
        ycGameModel.setId(ycGameDO.getId());
        ycGameModel.setUuid(ycGameDO.getUuid());
        ycGameModel.setVersion(ycGameDO.getVersion());
        ycGameModel.setUserId(ycGameDO.getUserId());
        ycGameModel.setStage(ycGameDO.getStage());
        ycGameModel.setMoneyTransfer(ycGameDO.getMoneyTransfer());
        ycGameModel.setResultStatus(ycGameDO.getResultStatus());
        ycGameModel.setExtraInfo(ycGameDO.getExtraInfo());

        return ycGameModel;
    }

    /**
     * Copies the five result fields: type, result, id, creation time and uuid.
     */
    private YcResultModel convert(YcResultDO ycResultDO) {
        if (ycResultDO == null) {
            return null;
        }

        YcResultModel ycResultModel = new YcResultModel();
        ycResultModel.setType(ycResultDO.getType());
        ycResultModel.setResult(ycResultDO.getResult());
        ycResultModel.setId(ycResultDO.getId());
        ycResultModel.setCreateTime(ycResultDO.getCreateTime());
        ycResultModel.setUuid(ycResultDO.getUuid());
        return ycResultModel;
    }

    /**
     * Copies the same fields as convert(YcGameDO) plus firstName, lastName and title, which only
     * the extended row carries.
     */
    private YcGameExtModel convertExt(YcGameExtDO ycGameDO) {
        if (ycGameDO == null) {
            return null;
        }

        YcGameExtModel ycGameModel = new YcGameExtModel();
        ycGameModel.setChoose(ycGameDO.getChoose());
        ycGameModel.setBetCash(ycGameDO.getBetCash());
        ycGameModel.setCreateTime(ycGameDO.getCreateTime());
        ycGameModel.setModifyTime(ycGameDO.getModifyTime());
        ycGameModel.setId(ycGameDO.getId());
        ycGameModel.setUuid(ycGameDO.getUuid());
        ycGameModel.setVersion(ycGameDO.getVersion());
        ycGameModel.setUserId(ycGameDO.getUserId());
        ycGameModel.setFirstName(ycGameDO.getFirstName());
        ycGameModel.setLastName(ycGameDO.getLastName());
        ycGameModel.setTitle(ycGameDO.getTitle());
        ycGameModel.setStage(ycGameDO.getStage());
        ycGameModel.setMoneyTransfer(ycGameDO.getMoneyTransfer());
        ycGameModel.setResultStatus(ycGameDO.getResultStatus());
        ycGameModel.setExtraInfo(ycGameDO.getExtraInfo());

        return ycGameModel;
    }
}
