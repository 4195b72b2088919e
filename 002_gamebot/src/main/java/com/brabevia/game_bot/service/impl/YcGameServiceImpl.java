/*
 * Persists and updates game rows and result rows by passing each call to YcGameMapper, adding the
 * current epoch-millisecond time and the YcGameStage or YcResultStatus name the mapper needs.
 * Inserts start rows in BET or BET_FINISH. Updates name the stage the row is expected to be in,
 * and the boolean methods report success only when the mapper returns a positive row count.
 * endGame moves a row to CHOOSE_FINISH. Query results are copied field by field from DO objects
 * into model objects by private converters, so callers never see mapper entities.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.YcGameMapper;
import com.brabevia.game_bot.dao.entity.YcGameDO;
import com.brabevia.game_bot.dao.entity.YcGameExtDO;
import com.brabevia.game_bot.dao.entity.YcResultDO;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.service.YcGameService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class YcGameServiceImpl implements YcGameService {
    /**
     * Every public method goes through this mapper. The service itself adds only timestamps, enum
     * names and DO-to-model copying.
     */
    @Autowired
    private YcGameMapper ycGameMapper;

    @Override
    public YcGameModel queryGameBet(Long userId, String uuid) {
        // Uses the single-object converter, so this returns null when the mapper yields no row.
        return convert(ycGameMapper.queryGameBet(userId, uuid));
    }

    @Override
    public void createGameBet(Long userId, String uuid, String betCash) {
        // This overload stores no choice or extra info. The row starts in the BET stage, with a
        // literal 0 and the current time passed as insert arguments.
        ycGameMapper.createYcGame(userId, uuid, 0, betCash, YcGameStage.BET.name(), System.currentTimeMillis());
    }

    @Override
    public void createGameBet(Long userId, String uuid, String choose, String betCash, String extraInfo) {
        ycGameMapper.createYcGameExtra(userId, uuid, 0, choose, betCash, YcGameStage.BET.name(), System.currentTimeMillis(), extraInfo);
    }

    @Override
    public void createGameBetFinish(Long userId, String uuid, String choose, String betCash, String extraInfo) {
        // Same insert as the five-argument createGameBet, except that the row starts directly in
        // BET_FINISH instead of BET.
        ycGameMapper.createYcGameExtra(userId, uuid, 0, choose, betCash, YcGameStage.BET_FINISH.name(), System.currentTimeMillis(), extraInfo);
    }

    @Override
    public void createGameResult(String uuid, String result) {
        // Result rows are keyed only by uuid and carry no user id. Creation time is the current
        // epoch milliseconds.
        ycGameMapper.createYcResult(uuid, result, System.currentTimeMillis());
    }

    @Override
    public boolean updateBetCashOnBetStage(Long userId, String uuid, String newBetCash, String oldBetCash) {
        long now = System.currentTimeMillis();
        // The new and old cash values both go to the mapper together with the BET stage name. The
        // result is true only if the mapper reports at least one affected row, so false means
        // nothing was changed. The next two methods differ only in the stage name passed.
        return ycGameMapper.updateBetCashOnStage(userId, uuid, newBetCash, oldBetCash, YcGameStage.BET.name(), now) > 0;
    }

    @Override
    public boolean updateBetCashOnChooseStage(Long userId, String uuid, String newBetCash, String oldBetCash) {
        long now = System.currentTimeMillis();
        return ycGameMapper.updateBetCashOnStage(userId, uuid, newBetCash, oldBetCash, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateBetCashOnBetFinishStage(Long userId, String uuid, String newBetCash, String oldBetCash) {
        long now = System.currentTimeMillis();
        return ycGameMapper.updateBetCashOnStage(userId, uuid, newBetCash, oldBetCash, YcGameStage.BET_FINISH.name(), now) > 0;
    }

    @Override
    public int updateStagesByUuid(String uuid, YcGameStage newStage, YcGameStage oldStage) {
        // Returns the raw affected-row count, whereas the userId overload below reduces it to a
        // boolean. Neither overload passes a modify time.
        return ycGameMapper.updateStagesByUuid(uuid, newStage.name(), oldStage.name());
    }

    @Override
    public boolean updateStagesByUuid(Long userId, String uuid, YcGameStage newStage, YcGameStage oldStage) {
        return ycGameMapper.updateStagesByUuidV2(userId, uuid, newStage.name(), oldStage.name()) > 0;
    }

    @Override
    public boolean updateChooseOnChooseStage(Long userId, String uuid, String chooseValue, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // The caller supplies both versions, old and new. A stale oldVersion or a row outside
        // CHOOSE makes the mapper report zero rows, and the method then returns false.
        return ycGameMapper.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateChooseOnBetFinishedStage(Long userId, String uuid, String chooseValue, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Reuses the CHOOSE-named mapper statement and passes BET_FINISH, so the stage targeted
        // comes from this argument, not from the statement's name.
        return ycGameMapper.updateChooseOnChooseStage(userId, uuid, chooseValue, newVersion, oldVersion, YcGameStage.BET_FINISH.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfoOnChooseStage(Long userId, String uuid, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        return ycGameMapper.updateExtraInfoOnChooseStage(userId, uuid, extraInfo, newVersion, oldVersion, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfoOnBetFinishedStage(Long userId, String uuid, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Same mapper statement as updateExtraInfoOnChooseStage, with BET_FINISH passed as the
        // stage.
        return ycGameMapper.updateExtraInfoOnChooseStage(userId, uuid, extraInfo, newVersion, oldVersion, YcGameStage.BET_FINISH.name(), now) > 0;
    }

    @Override
    public boolean updateExtraInfo(Long userId, String uuid, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Unlike the other extra-info updates, this one passes no stage name. Only user, uuid and
        // the version pair constrain it.
        return ycGameMapper.updateExtraInfo(userId, uuid, extraInfo, newVersion, oldVersion, now) > 0;
    }

    @Override
    public boolean updateChooseAndExtraInfoOnChooseStage(Long userId, String uuid, String choose, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        return ycGameMapper.updateChooseAndExtraInfoOnChooseStage(userId, uuid, choose, extraInfo, newVersion, oldVersion, YcGameStage.CHOOSE.name(), now) > 0;
    }

    @Override
    public boolean updateChooseAndExtraInfoOnBetFinishedStage(Long userId, String uuid, String choose, String extraInfo, Integer newVersion, Integer oldVersion) {
        long now = System.currentTimeMillis();
        // Shares the CHOOSE-named statement with the method above and swaps the stage name for
        // BET_FINISH.
        return ycGameMapper.updateChooseAndExtraInfoOnChooseStage(userId, uuid, choose, extraInfo, newVersion, oldVersion, YcGameStage.BET_FINISH.name(), now) > 0;
    }

    @Override
    public boolean endGame(Long userId, String uuid, YcResultStatus resultStatus, String moneyTransfer) {
        long now = System.currentTimeMillis();
        // Records the result status name and money transfer, and passes CHOOSE_FINISH as the stage
        // name for the final state.
        return ycGameMapper.endGame(userId, uuid, resultStatus.name(), moneyTransfer, YcGameStage.CHOOSE_FINISH.name(), now) > 0;
    }

    @Override
    public long countUserWinCountOfThisWeek(Long userId, long thisWeekStartTimestamp) {
        // The week start is supplied by the caller as an epoch-millisecond timestamp, and this
        // method does no date arithmetic of its own.
        return ycGameMapper.countUserWinCountOfThisWeek(userId, thisWeekStartTimestamp);
    }

    @Override
    public int queryConsecutiveWinCount(Long betUserId, String type, int limit) { 
        return ycGameMapper.queryConsecutiveWinCount(betUserId, type, limit);
    }

    @Override
    public List<YcResultModel> chooseLatestBetResult(String type, int limit) {
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, which is one week. This fits in an int (the
        // maximum is 2,147,483,647), so the int product does not overflow before it is subtracted
        // from the long time. The mapper receives the cutoff time together with type and limit.
        final long lastTime = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;
        return convertResult(ycGameMapper.chooseLatestBetResult(type, lastTime, limit));
    }

    @Override
    public List<YcResultModel> chooseLatestBetResult(String type, Long chatId, int limit) {
        final long lastTime = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;
        // Same one-week cutoff as the overload above, additionally narrowed by chatId through a
        // separate mapper statement.
        return convertResult(ycGameMapper.chooseLatestBetResultWithChatId(type, chatId, lastTime, limit));
    }

    @Override
    public List<YcGameExtModel> listAllByUuid(String uuidStr) {
        return convertExt(ycGameMapper.listAllByUuid(uuidStr));
    }

    @Override
    public List<YcGameModel> chooseLatestFinishedItems(Long chatId, String type, int limit) {
        // Always passes CHOOSE_FINISH, so only rows that endGame has completed are requested.
        return convert(ycGameMapper.chooseLatestFinishedItems(chatId, YcGameStage.CHOOSE_FINISH.name(), type, limit));
    }

    /**
     * A null or empty mapper list becomes an immutable empty list, so callers never get null. The
     * method reference resolves to the YcGameDO overload by element type.
     */
    private List<YcGameModel> convert(List<YcGameDO> ycGames) {
        if (CollectionUtils.isEmpty(ycGames)) return Collections.emptyList();

        return ycGames.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * Same empty handling. Here this::convert picks the YcResultDO overload, because the element
     * type decides which overload applies.
     */
    private List<YcResultModel> convertResult(List<YcResultDO> ycGames) {
        if (CollectionUtils.isEmpty(ycGames)) return Collections.emptyList();

        return ycGames.stream().map(this::convert).collect(Collectors.toList());
    }

    private List<YcGameExtModel> convertExt(List<YcGameExtDO> ycGames) {
        if (CollectionUtils.isEmpty(ycGames)) return Collections.emptyList();

        return ycGames.stream().map(this::convertExt).collect(Collectors.toList());
    }

    /**
     * A null element maps to null, so a list result can contain nulls if the mapper returns any.
     */
    private YcGameModel convert(YcGameDO ycGameDO) {
        if (ycGameDO == null) return null;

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
     * Copies only type, result, id, createTime and uuid. Result rows have no user, stage or
     * version fields to carry over.
     */
    private YcResultModel convert(YcResultDO ycResultDO) {
        if (ycResultDO == null) return null;

        YcResultModel ycResultModel = new YcResultModel();
        ycResultModel.setType(ycResultDO.getType());
        ycResultModel.setResult(ycResultDO.getResult());
        ycResultModel.setId(ycResultDO.getId());
        ycResultModel.setCreateTime(ycResultDO.getCreateTime());
        ycResultModel.setUuid(ycResultDO.getUuid());

        return ycResultModel;
    }

    /**
     * Copies the same fields as the YcGameDO converter, plus firstName, lastName and title from
     * the extended DO.
     */
    private YcGameExtModel convertExt(YcGameExtDO ycGameDO) {
        if (ycGameDO == null) return null;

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
