/*
 * Runs two dice-betting flows. The private flow is a per-game record keyed by a generated UUID,
 * rolled by the server when the game ends. The global flow uses sequentially numbered rounds that
 * move TO_BE_OPEN → CLOSE_BET → FINISHED, and each chat's bets for a round are settled against
 * that round's shared result. Every bet, refund and settlement reads the record, runs its work
 * through LockUtils.lockRun under a per-game or per-(user, round) key, and re-reads and re-checks
 * inside the lock. Balances change through AccountService.updateAccount, which gets the new and
 * the previously read balance. Bet lists, outcomes and matched bet IDs are stored as JSON strings.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.brabevia.game_bot.dao.DiceGlobalMapper;
import com.brabevia.game_bot.dao.DiceGlobalResultMapper;
import com.brabevia.game_bot.dao.DiceGlobalStatisticMapper;
import com.brabevia.game_bot.dao.DiceMapper;
import com.brabevia.game_bot.dao.DiceStatisticMapper;
import com.brabevia.game_bot.dao.entity.DiceDO;
import com.brabevia.game_bot.dao.entity.DiceGlobalDO;
import com.brabevia.game_bot.dao.entity.DiceGlobalFullDO;
import com.brabevia.game_bot.dao.entity.DiceGlobalResultDO;
import com.brabevia.game_bot.dao.entity.DiceStatisticDO;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.DiceService;
import com.brabevia.game_bot.service.entity.DiceBetEntity;
import com.brabevia.game_bot.service.entity.DiceChooseEntity;
import com.brabevia.game_bot.service.entity.DiceEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalResultEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalResultStatus;
import com.brabevia.game_bot.service.entity.DiceStatisticEntity;
import com.brabevia.game_bot.service.entity.GameStatus;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.ListUtils;
import com.brabevia.game_bot.utils.LockUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service whose only fields are injected mappers and AccountService. It keeps no per-call
 * state, so ordering between concurrent callers comes from the LockUtils keys and the status
 * checks in each method.
 */
@Service
public class DiceServiceImpl implements DiceService {

    private static final Logger log = LoggerFactory.getLogger(DiceServiceImpl.class);
    @Autowired
    private AccountService accountService;
    @Autowired
    private DiceMapper diceMapper;
    @Autowired
    private DiceGlobalMapper diceGlobalMapper;
    @Autowired
    private DiceStatisticMapper diceStatisticMapper;
    @Autowired
    private DiceGlobalStatisticMapper diceGlobalStatisticMapper;

    @Autowired
    private DiceGlobalResultMapper diceGlobalResultMapper;

    /**
     * Returns null when no row exists, because convert maps a null row to null.
     */
    @Override
    public DiceGlobalResultEntity queryDiceGlobalResult(Long id) {
        return convert(diceGlobalResultMapper.queryResult(id));
    }

    @Override
    public DiceGlobalResultEntity queryDiceGlobalResultByNumber(int number) {
        return convert(diceGlobalResultMapper.queryResultByNumber(number));
    }

    /**
     * Passes the FINISHED status name to the mapper, which does the selection of rows by that
     * status.
     */
    @Override
    public List<DiceGlobalResultEntity> queryUnFinishedResults() {
        return ListUtils.convert(diceGlobalResultMapper.queryUnFinishedResults(DiceGlobalResultStatus.FINISHED.name()), this::convert);
    }

    @Override
    public List<DiceGlobalResultEntity> queryLatestResults(int limit) {
        return ListUtils.convert(diceGlobalResultMapper.queryLatestResults(limit), this::convert);
    }

    /**
     * Numbers rounds sequentially. It reads the single latest round and adds one, so a latest
     * number of 2375004 gives 2375005. With no rows yet, numbering starts at 2375000. The new
     * round is stored as TO_BE_OPEN with the given open time and the current time as creation
     * time.
     */
    @Override
    public void createGlobalResult(long openTime) {
        List<DiceGlobalResultEntity> latestResults = queryLatestResults(1);
        int number = 2375000;
        if (CollectionUtils.isNotEmpty(latestResults)) {
            number = latestResults.get(0).getNumber() + 1;
        }
        diceGlobalResultMapper.insert(number, DiceGlobalResultStatus.TO_BE_OPEN.name(), openTime, System.currentTimeMillis());
    }

    /**
     * The round must be in CLOSE_BET. A failed transition throws, so the rollback-on-Exception
     * transaction undoes any partial write. The dice list is then stored as JSON, for example [3,
     * 5, 6] becomes "[3,5,6]". The return value says whether the result update touched a row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean toGlobalResultFinish(long id, List<Integer> result) {
        //校验
        boolean success = transGlobalStatus(id, DiceGlobalResultStatus.CLOSE_BET, DiceGlobalResultStatus.FINISHED);
        if (!success) {
            throw new RuntimeException("更新状态失败");
        }
        String resultStr = GsonUtils.toJsonString(result);
        return diceGlobalResultMapper.updateResult(id, resultStr, System.currentTimeMillis()) > 0;
    }

    /**
     * Closes betting by moving TO_BE_OPEN to CLOSE_BET. Unlike toGlobalResultFinish, a wrong
     * current status gives false instead of an exception.
     */
    @Override
    public boolean toGlobalResultClose(long id) {
        return transGlobalStatus(id, DiceGlobalResultStatus.TO_BE_OPEN, DiceGlobalResultStatus.CLOSE_BET);
    }

    /**
     * pageIndex is 1-based: page 3 with size 20 gives offset 40, and page 1 gives offset 0.
     */
    @Override
    public List<DiceGlobalResultEntity> queryDiceGlobalResultHistory(int pageIndex, int pageSize) {
        int offset = (pageIndex - 1) * pageSize;
        return ListUtils.convert(diceGlobalResultMapper.queryHistory(DiceGlobalResultStatus.FINISHED.name(), offset, pageSize), this::convert);
    }

    @Override
    public int totalDiceGlobalResultCount() {
        return diceGlobalResultMapper.totalHistoryCount(DiceGlobalResultStatus.FINISHED.name());
    }

    /**
     * Returns false when the round is missing or not currently in `from`. The expected status is
     * passed to the mapper together with the new one. Success means the update changed at least
     * one row, so a row changed by someone else between the read and the write can make this
     * return false.
     */
    private boolean transGlobalStatus(long id, DiceGlobalResultStatus from, DiceGlobalResultStatus to) {
        //校验
        DiceGlobalResultEntity entity = queryDiceGlobalResult(id);
        if (entity == null) {
            return false;
        }
        DiceGlobalResultStatus status = entity.getStatus();
        if (status != from) {
            return false;
        }
        return diceGlobalResultMapper.updateStatus(id, to.name(), from.name(), System.currentTimeMillis()) > 0;
    }

    /**
     * A blank result column becomes an empty immutable list, so rounds not yet drawn carry no
     * dice. Otherwise the column is parsed as a JSON list of integers. The status text is mapped
     * back through DiceGlobalResultStatus.fromCode.
     */
    private DiceGlobalResultEntity convert(DiceGlobalResultDO diceGlobalResultDO) {
        if (diceGlobalResultDO == null) {
            return null;
        }
        DiceGlobalResultEntity entity = new DiceGlobalResultEntity();
        entity.setId(diceGlobalResultDO.getId());
        entity.setNumber(diceGlobalResultDO.getNumber());
        if (StringUtils.isBlank(diceGlobalResultDO.getResult())) {
            entity.setResult(Collections.emptyList());
        } else {
            entity.setResult(GsonUtils.fromJson(new TypeToken<List<Integer>>() {
            }.getType(), diceGlobalResultDO.getResult()));
        }
        entity.setStatus(DiceGlobalResultStatus.fromCode(diceGlobalResultDO.getStatus()));
        entity.setOpenTime(diceGlobalResultDO.getOpenTime());
        entity.setCreateTime(diceGlobalResultDO.getCreateTime());
        entity.setModifyTime(diceGlobalResultDO.getModifyTime());
        return entity;
    }

    /**
     * Inserts a RUNNING game under a fresh UUID, then reads it back so the returned entity carries
     * the values the database filled in, such as the row id.
     */
    @Override
    public DiceEntity createGame(Long chatId) {
        String gameId = UuidUtils.generateUUID();
        diceMapper.insert(gameId, chatId, GameStatus.RUNNING.name(), System.currentTimeMillis());
        return queryGame(gameId);
    }

    /**
     * Refuses to create a chat's game for a round whose isOpen() check fails. The chatId argument
     * is the same value that other methods call userId; betGlobalChoose passes its userId here.
     */
    @Override
    public DiceGlobalEntity createGlobalGame(Long chatId, int number) {
        //根据开奖码找到
        DiceGlobalResultEntity entity = queryDiceGlobalResultByNumber(number);
        if (!entity.isOpen()) {
            throw new RuntimeException("本期游戏已经封盘或结束");
        }
        diceGlobalMapper.insert(number, chatId, GameStatus.RUNNING.name(), System.currentTimeMillis());
        return queryGlobalGame(chatId, number);
    }

    /**
     * Joins the chat's row with the round's shared result, which becomes the entity's outCome. A
     * missing chat row yields null through convert.
     */
    @Override
    public DiceGlobalEntity queryGlobalGame(Long chatId, int number) {
        DiceGlobalDO diceGlobalDO = diceGlobalMapper.queryGlobalDice(chatId, number);
        DiceGlobalResultEntity entity = queryDiceGlobalResultByNumber(number);
        List<Integer> result = entity.getResult();
        return convert(diceGlobalDO, result);
    }

    /**
     * Returns null for an unknown UUID.
     */
    @Override
    public DiceEntity queryGame(String uuid) {
        return convert(diceMapper.queryDice(uuid));
    }

    /**
     * 开奖
     *
     * @param uuid
     */
    @Override
    public boolean endGame(String uuid) {
        //校验 当期游戏是否还在进行
        DiceEntity oldDiceEntity = queryGame(uuid);
        // Cheap check before taking the lock. The locked block is keyed by the game UUID, the same
        // key that betChoose, revertChoose and revertAll use, so settlement cannot interleave with
        // bet changes. Boolean.TRUE.equals makes a null result from lockRun count as false.
        if (oldDiceEntity == null || oldDiceEntity.isFinished()) {
            return false;
        }
        //触发开奖
        return Boolean.TRUE.equals(LockUtils.lockRun(uuid, () -> {
            //加锁后再次校验
            DiceEntity diceEntity = queryGame(uuid);
            // Re-read under the lock because another caller may have settled the game after the
            // first read; without this the same bets could be paid twice.
            if (diceEntity == null || diceEntity.isFinished()) {
                return false;
            }
            // One timestamp is captured and used as the modify time of the final update.
            long now = System.currentTimeMillis();
            //计算结果
            int one = RandomJudger.randNum(6);
            int two = RandomJudger.randNum(6);
            int three = RandomJudger.randNum(6);
            // determineResult turns the three dice into the list of bet IDs that win for this
            // roll. Settlement checks each placed bet against that list.
            List<Long> matchedIds = DiceChooseEntity.determineResult(one, two, three);
            List<DiceBetEntity> betInfo = diceEntity.getBetInfo();
            //本次结果
            String win = "0";
            // Each bet whose ID is in matchedIds gets winBet, which sets its win amount, and that
            // amount is added to the running total as a decimal string. Matched bets winning "10"
            // and "5.5" give win = "15.5". Unmatched bets keep their entries unchanged.
            for (int i = 0; i < betInfo.size(); i++) {
                DiceBetEntity diceBetEntity = betInfo.get(i);
                Long betId = diceBetEntity.getBetId();
                if (matchedIds.contains(betId)) {
                    //本次中奖 设置中奖金额
                    diceBetEntity.winBet(one, two, three);
                    win = MoneyUtils.addDecimal(diceBetEntity.getWin(), win);
                }
            }
            // The rolled dice are kept in roll order and stored as the game's outcome JSON.
            List<Integer> outCome = Lists.newArrayList(one, two, three);
            //历史结果 累计记录
            DiceStatisticEntity diceStatisticEntity = queryDiceStatisticInfo(diceEntity.getUserId());
            //累计游戏次数
            diceStatisticEntity.increaseTotalCount();
            //累计投注
            diceStatisticEntity.increaseTotalBet(diceEntity.getTotalBet());
            // Total count and total bet grow for every settled game. Win count, total win and the
            // account credit happen only when the summed win is strictly above zero.
            if (MoneyUtils.isDecimalBigThan(win, "0")) {
                //累计中奖次数加一
                diceStatisticEntity.increaseWinCount();
                //累计赢的金额
                diceStatisticEntity.increaseTotalWin(win);
                //更新资金
                AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.addDecimal(oldCash, win);
                // A failed balance update throws before statistics or game status are written, so
                // the game stays unfinished. After a successful credit, statistics are saved first
                // and the game row is marked FINISHED last.
                if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                    throw new RuntimeException("更新资金失败");
                }
            }
            //更新统计数据
            updateDiceStatistics(diceStatisticEntity);
            //更新当前投注记录 结束投注
            return diceMapper.updateStatusAndResult(uuid, GameStatus.FINISHED.name(), win, GsonUtils.toJsonString(betInfo), GsonUtils.toJsonString(outCome), GsonUtils.toJsonString(matchedIds), now) > 0;
        }));
    }

    /**
     * Settles one chat's bets for a global round using the dice the caller passes, not a roll.
     * globalResult needs at least three elements, and only the first three are read. The round
     * must already be FINISHED. The lock key built from "global_dice_key", userId and number is
     * shared with the global bet and refund methods. Statistics go to the global statistics table.
     */
    @Override
    public boolean endGlobalGame(int number, Long userId, List<Integer> globalResult) {
        //校验 当期游戏是否还在进行
        DiceGlobalEntity oldDiceEntity = queryGlobalGame(userId, number);
        // Pre-check without the lock; an already settled chat game returns false.
        if (oldDiceEntity == null || oldDiceEntity.isFinished()) {
            return false;
        }
        //校验 本期必须已开奖
        DiceGlobalResultEntity entity = queryDiceGlobalResultByNumber(number);
        // A round not yet drawn throws rather than returning false, which tells "too early" apart
        // from "already settled".
        if (!entity.isFinish()) {
            throw new RuntimeException("当前这期结果还没开奖");
        }
        //触发开奖
        return Boolean.TRUE.equals(LockUtils.lockRun(LockUtils.buildKey("global_dice_key", userId, number), () -> {
            //加锁后再次校验
            DiceGlobalEntity diceEntity = queryGlobalGame(userId, number);
            // Re-read under the lock so two concurrent settlements of the same chat and round
            // cannot both pay out.
            if (diceEntity == null || diceEntity.isFinished()) {
                return false;
            }
            //再次校验 本期必须已开奖
            DiceGlobalResultEntity newEntity = queryDiceGlobalResultByNumber(number);
            // The round status is checked again under the lock, mirroring the pre-lock check.
            if (!newEntity.isFinish()) {
                throw new RuntimeException("当前这期结果还没开奖");
            }
            long now = System.currentTimeMillis();
            //计算结果
            int one = globalResult.get(0);
            int two = globalResult.get(1);
            int three = globalResult.get(2);
            List<Long> matchedIds = DiceChooseEntity.determineResult(one, two, three);
            List<DiceBetEntity> betInfo = diceEntity.getBetInfo();
            //本次结果
            String win = "0";
            // Same payout rule as endGame: each bet listed in matchedIds gets its win amount set
            // and added to the decimal total.
            for (int i = 0; i < betInfo.size(); i++) {
                DiceBetEntity diceBetEntity = betInfo.get(i);
                Long betId = diceBetEntity.getBetId();
                if (matchedIds.contains(betId)) {
                    //本次中奖 设置中奖金额
                    diceBetEntity.winBet(one, two, three);
                    win = MoneyUtils.addDecimal(diceBetEntity.getWin(), win);
                }
            }
            //历史结果 累计记录
            DiceStatisticEntity diceStatisticEntity = queryDiceGlobalStatisticInfo(diceEntity.getUserId());
            //累计游戏次数
            diceStatisticEntity.increaseTotalCount();
            //累计投注
            diceStatisticEntity.increaseTotalBet(diceEntity.getTotalBet());
            // Only a positive total win increments the win counters and credits the account; every
            // settlement still counts as a game and adds its total bet.
            if (MoneyUtils.isDecimalBigThan(win, "0")) {
                //累计中奖次数加一
                diceStatisticEntity.increaseWinCount();
                //累计赢的金额
                diceStatisticEntity.increaseTotalWin(win);
                //更新资金
                AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.addDecimal(oldCash, win);
                // A failed credit throws before statistics and the FINISHED status are written, so
                // the chat's game stays open for a later attempt.
                if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                    throw new RuntimeException("更新资金失败");
                }
            }
            //更新统计数据
            updateDiceGlobalStatistics(diceStatisticEntity);
            //更新当前投注记录 结束投注
            return diceGlobalMapper.updateStatus(number, userId, GameStatus.FINISHED.name(), win, GsonUtils.toJsonString(betInfo), GsonUtils.toJsonString(matchedIds), now) > 0;
        }));
    }

    /**
     * Creates the user's statistics row on first access and re-reads it. Settlement can then
     * increment counters without a separate setup step.
     */
    @Override
    public DiceStatisticEntity queryDiceStatisticInfo(Long userId) {
        DiceStatisticDO diceStatisticDO = diceStatisticMapper.queryStatistics(userId);
        if (diceStatisticDO == null) {
            //初始化
            diceStatisticMapper.initStatistics(userId);
            diceStatisticDO = diceStatisticMapper.queryStatistics(userId);
        }
        return convert(diceStatisticDO);
    }

    /**
     * Same lazy initialisation as queryDiceStatisticInfo, but against the global-game statistics
     * table.
     */
    @Override
    public DiceStatisticEntity queryDiceGlobalStatisticInfo(Long userId) {
        DiceStatisticDO diceStatisticDO = diceGlobalStatisticMapper.queryStatistics(userId);
        if (diceStatisticDO == null) {
            //初始化
            diceGlobalStatisticMapper.initStatistics(userId);
            diceStatisticDO = diceGlobalStatisticMapper.queryStatistics(userId);
        }
        return convert(diceStatisticDO);
    }

    /**
     * Writes absolute totals, not increments. The entity must come from a fresh read that the
     * caller has already updated, as endGame does.
     */
    @Override
    public boolean updateDiceStatistics(DiceStatisticEntity diceStatisticEntity) {
        Long userId = diceStatisticEntity.getUserId();
        String totalBet = diceStatisticEntity.getTotalBet();
        int totalCount = diceStatisticEntity.getTotalCount();
        int winCount = diceStatisticEntity.getWinCount();
        String winBet = diceStatisticEntity.getWinBet();
        return diceStatisticMapper.updateInfo(userId, totalCount, winCount, totalBet, winBet) > 0;
    }

    /**
     * Same absolute-total write as updateDiceStatistics, against the global statistics table.
     */
    @Override
    public boolean updateDiceGlobalStatistics(DiceStatisticEntity diceStatisticEntity) {
        Long userId = diceStatisticEntity.getUserId();
        String totalBet = diceStatisticEntity.getTotalBet();
        int totalCount = diceStatisticEntity.getTotalCount();
        int winCount = diceStatisticEntity.getWinCount();
        String winBet = diceStatisticEntity.getWinBet();
        return diceGlobalStatisticMapper.updateInfo(userId, totalCount, winCount, totalBet, winBet) > 0;
    }

    /**
     * 加锁  更新资金  投注
     *
     * @param gameId
     * @param id
     * @param bet
     */
    @Override
    public void betChoose(String gameId, Long id, String bet) {
        // Cheap pre-check; betting on a missing or finished game is silently ignored.
        DiceEntity oldDiceEntity = queryGame(gameId);
        if (oldDiceEntity == null || oldDiceEntity.isFinished()) {
            return;
        }
        // Uses the same lock key as endGame, so a bet cannot land while the game is being settled.
        LockUtils.lockRun(gameId, () -> {
            //加锁后再次校验
            DiceEntity diceEntity = queryGame(gameId);
            // Re-check under the lock, because the game may have finished since the first read.
            if (diceEntity == null || diceEntity.isFinished()) {
                return;
            }
            // The balance is read inside the lock; the same value is passed back to updateAccount
            // as the old balance.
            AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
            String oldCash = accountModel.getCash();
            //是否足够
            if (MoneyUtils.isDecimalSmallThan(oldCash, bet)) {
                // The check is strictly "smaller than", so a bet equal to the whole balance is
                // accepted: cash "30" with bet "30" leaves "0".
                throw new RuntimeException("账户余额不足");
            }
            // Cash "100" with bet "30" gives newCash "70". The deduction happens before the bet
            // list is saved.
            String newCash = MoneyUtils.subtractDecimal(oldCash, bet);
            if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                throw new RuntimeException("账户更新失败");
            }
            //更新当前投注
            List<DiceBetEntity> betInfos = diceEntity.getBetInfo();
            // Bets are grouped by bet ID. A repeat bet on the same ID goes to appendBet on the
            // existing entry instead of adding a second entry.
            DiceBetEntity diceBetEntity = betInfos.stream().filter(betInfo -> betInfo.getBetId().equals(id)).findFirst().orElse(null);
            if (diceBetEntity == null) {
                // This relies on convert returning a mutable ArrayList for the bet list, even when
                // the stored JSON was blank.
                betInfos.add(DiceBetEntity.build(id, bet));
            } else {
                diceBetEntity.appendBet(bet);
            }
            // The whole bet list is re-serialized and replaces the stored JSON.
            diceMapper.updateChoose(gameId, GsonUtils.toJsonString(betInfos), System.currentTimeMillis());
        });
    }

    /**
     * @param number
     * @param userId
     * @param id
     * @param bet
     */
    @Override
    public void betGlobalChoose(int number, Long userId, Long id, String bet) {
        // The chat's row for this round is created on its first bet, so callers need not create it
        // beforehand.
        DiceGlobalEntity oldDiceEntity = queryGlobalGame(userId, number);
        if (oldDiceEntity == null) {
            createGlobalGame(userId, number);
            oldDiceEntity = queryGlobalGame(userId, number);
        }
        // A chat game already settled for this round ignores further bets.
        if (oldDiceEntity.isFinished()) {
            return;
        }
        //根据开奖码找到
        DiceGlobalResultEntity entity = queryDiceGlobalResultByNumber(number);
        // Betting needs the round's isOpen() check to pass; closed or finished rounds throw.
        if (!entity.isOpen()) {
            throw new RuntimeException("已经封盘");
        }
        // The lock key combines user and round number, the same key used by endGlobalGame and the
        // global refund methods.
        LockUtils.lockRun(LockUtils.buildKey("global_dice_key", userId, number), () -> {
            //加锁后再次校验
            DiceGlobalEntity diceEntity = queryGlobalGame(userId, number);
            // The chat game is re-read under the lock in case it was settled meanwhile.
            if (diceEntity == null || diceEntity.isFinished()) {
                return;
            }
            //根据开奖码找到
            DiceGlobalResultEntity newEntity = queryDiceGlobalResultByNumber(number);
            // The round may have closed while waiting for the lock, so its state is checked again
            // here.
            if (!newEntity.isOpen()) {
                throw new RuntimeException("已经封盘");
            }
            // Balance check and deduction follow the same rules as betChoose: a bet equal to the
            // balance is allowed.
            AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
            String oldCash = accountModel.getCash();
            //是否足够
            if (MoneyUtils.isDecimalSmallThan(oldCash, bet)) {
                throw new RuntimeException("账户余额不足");
            }
            String newCash = MoneyUtils.subtractDecimal(oldCash, bet);
            // A failed balance update throws before the bet list changes.
            if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                throw new RuntimeException("账户更新失败");
            }
            //更新当前投注
            List<DiceBetEntity> betInfos = diceEntity.getBetInfo();
            // An existing entry for the same bet ID goes to appendBet; otherwise a new entry is
            // added.
            DiceBetEntity diceBetEntity = betInfos.stream().filter(betInfo -> betInfo.getBetId().equals(id)).findFirst().orElse(null);
            if (diceBetEntity == null) {
                betInfos.add(DiceBetEntity.build(id, bet));
            } else {
                diceBetEntity.appendBet(bet);
            }
            // Stores the full bet list for this chat and round as JSON.
            diceGlobalMapper.updateChoose(number, userId, GsonUtils.toJsonString(betInfos), System.currentTimeMillis());
        });
    }

    /**
     * 加锁  退还投注  更新资金
     *
     * @param gameId
     * @param betId
     */
    @Override
    public void revertChoose(String gameId, Long betId) {
        // Pre-check: the game must exist, be unfinished, have bets, and hold this bet ID;
        // otherwise nothing happens.
        DiceEntity oldDiceEntity = queryGame(gameId);
        if (oldDiceEntity == null || oldDiceEntity.isFinished() || oldDiceEntity.noBet() || !oldDiceEntity.hasBet(betId)) {
            return;
        }
        // Same per-game lock as betChoose and endGame, so a refund cannot race with settlement.
        LockUtils.lockRun(gameId, () -> {
            //加锁后再次校验
            DiceEntity diceEntity = queryGame(gameId);
            // The same four conditions are re-checked under the lock.
            if (diceEntity == null || diceEntity.isFinished() || diceEntity.noBet() || !diceEntity.hasBet(betId)) {
                return;
            }
            // The matching entry is kept before removal so its amount can be refunded.
            DiceBetEntity diceBetEntity = diceEntity.getBetInfo().stream().filter(betInfo -> betInfo.getBetId().equals(betId)).findFirst().orElse(null);
            if (diceBetEntity != null) {
                // removeIf drops every entry with this ID. Bets are grouped by ID, so this is
                // normally one entry.
                diceEntity.getBetInfo().removeIf(betInfo -> betInfo.getBetId().equals(betId));
                //退款
                String bet = diceBetEntity.getBet();
                AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
                String oldCash = accountModel.getCash();
                // The refunded amount is the entry's bet: cash "70" plus bet "30" gives "100".
                String newCash = MoneyUtils.addDecimal(oldCash, bet);
                if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                    throw new RuntimeException("账户更新失败");
                }
            }
            //更新当前投注
            diceMapper.updateChoose(gameId, GsonUtils.toJsonString(diceEntity.getBetInfo()), System.currentTimeMillis());
        });
    }

    /**
     * @param userId
     * @param number
     * @param betId
     */
    @Override
    public void revertGlobalChoose(Long userId, int number, Long betId) {
        // Unlike revertChoose, the pre-lock check does not test for the bet ID; that test happens
        // under the lock.
        DiceGlobalEntity oldDiceEntity = queryGlobalGame(userId, number);
        if (oldDiceEntity == null || oldDiceEntity.isFinished() || oldDiceEntity.noBet()) {
            return;
        }
        //根据开奖码找到
        DiceGlobalResultEntity entity = queryDiceGlobalResultByNumber(number);
        // Refunds are allowed only while the round's isOpen() check passes; once it fails, this
        // throws.
        if (!entity.isOpen()) {
            throw new RuntimeException("已经封盘");
        }
        LockUtils.lockRun(LockUtils.buildKey("global_dice_key", userId, number), () -> {
            //加锁后再次校验
            DiceGlobalEntity diceEntity = queryGlobalGame(userId, number);
            // Under the lock, a missing bet ID makes this return without changes.
            if (diceEntity == null || diceEntity.isFinished() || diceEntity.noBet() || !diceEntity.hasBet(betId)) {
                return;
            }
            //根据开奖码找到
            DiceGlobalResultEntity newEntity = queryDiceGlobalResultByNumber(number);
            // The round state is re-checked under the lock because it may have closed while
            // waiting.
            if (!newEntity.isOpen()) {
                throw new RuntimeException("已经封盘");
            }
            // The entry is found, removed, and its amount credited back, following the same steps
            // as revertChoose.
            DiceBetEntity diceBetEntity = diceEntity.getBetInfo().stream().filter(betInfo -> betInfo.getBetId().equals(betId)).findFirst().orElse(null);
            if (diceBetEntity != null) {
                diceEntity.getBetInfo().removeIf(betInfo -> betInfo.getBetId().equals(betId));
                //退款
                String bet = diceBetEntity.getBet();
                AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.addDecimal(oldCash, bet);
                if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                    // A failed credit throws before the bet list is saved, so the stored bets stay
                    // unchanged.
                    throw new RuntimeException("账户更新失败");
                }
            }
            //更新当前投注
            diceGlobalMapper.updateChoose(number, userId, GsonUtils.toJsonString(diceEntity.getBetInfo()), System.currentTimeMillis());
        });
    }

    /**
     * 加锁  退还全部投注  更新资金
     *
     * @param gameId
     */
    @Override
    public void revertAll(String gameId) {
        // Pre-check: only an unfinished game with at least one bet is refunded.
        DiceEntity oldDiceEntity = queryGame(gameId);
        if (oldDiceEntity == null || oldDiceEntity.isFinished() || oldDiceEntity.noBet()) {
            return;
        }
        // Same per-game lock as the other private-game mutations.
        LockUtils.lockRun(gameId, () -> {
            //加锁后再次校验
            DiceEntity diceEntity = queryGame(gameId);
            if (diceEntity == null || diceEntity.isFinished() || diceEntity.noBet()) {
                return;
            }
            // The total is read before the list is cleared; after clearing there is nothing left
            // to sum.
            String totalBet = diceEntity.getTotalBet();
            //退款
            diceEntity.setBetInfo(Collections.emptyList());
            //更新资金
            AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
            // Refunds the whole stake at once: cash "10" plus totalBet "45" gives "55".
            String oldCash = accountModel.getCash();
            String newCash = MoneyUtils.addDecimal(oldCash, totalBet);
            // A failed credit throws before the cleared bet list is saved.
            if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                throw new RuntimeException("账户更新失败");
            }
            //更新当前投注
            diceMapper.updateChoose(gameId, GsonUtils.toJsonString(diceEntity.getBetInfo()), System.currentTimeMillis());
        });
    }

    /**
     * @param userId
     * @param number
     */
    @Override
    public void revertGlobalAll(Long userId, int number) {
        // Pre-check for a global refund-all: the chat game must exist, be unfinished, and hold
        // bets.
        DiceGlobalEntity oldDiceEntity = queryGlobalGame(userId, number);
        if (oldDiceEntity == null || oldDiceEntity.isFinished() || oldDiceEntity.noBet()) {
            return;
        }
        //根据开奖码找到
        DiceGlobalResultEntity entity = queryDiceGlobalResultByNumber(number);
        // Refund-all also needs the round's isOpen() check to pass.
        if (!entity.isOpen()) {
            throw new RuntimeException("已经封盘");
        }
        LockUtils.lockRun(LockUtils.buildKey("global_dice_key", userId, number), () -> {
            //加锁后再次校验
            DiceGlobalEntity diceEntity = queryGlobalGame(userId, number);
            if (diceEntity == null || diceEntity.isFinished() || diceEntity.noBet()) {
                return;
            }
            //根据开奖码找到
            DiceGlobalResultEntity newEntity = queryDiceGlobalResultByNumber(number);
            // The round state is checked again after getting the lock.
            if (!newEntity.isOpen()) {
                throw new RuntimeException("已经封盘");
            }
            // The total is captured before the bet list is replaced by an empty one; the empty
            // list is stored as "[]".
            String totalBet = diceEntity.getTotalBet();
            //退款
            diceEntity.setBetInfo(Collections.emptyList());
            //更新资金
            AccountModel accountModel = accountService.queryAccount(diceEntity.getUserId());
            String oldCash = accountModel.getCash();
            String newCash = MoneyUtils.addDecimal(oldCash, totalBet);
            // A failed credit throws before the cleared bet list is saved.
            if (!accountService.updateAccount(diceEntity.getUserId(), newCash, oldCash)) {
                throw new RuntimeException("账户更新失败");
            }
            //更新当前投注
            diceGlobalMapper.updateChoose(number, userId, GsonUtils.toJsonString(diceEntity.getBetInfo()), System.currentTimeMillis());
        });
    }

    /**
     * Pages through one user's FINISHED global games; pageIndex is 1-based, as in
     * queryDiceGlobalResultHistory.
     */
    @Override
    public List<DiceGlobalEntity> queryGlobalHistory(String userId, int pageIndex, int pageSize) {
        int offset = (pageIndex - 1) * pageSize;
        return ListUtils.convert(diceGlobalMapper.queryHistory(userId, GameStatus.FINISHED.name(), offset, pageSize), this::convert);
    }

    /**
     * Counts the same FINISHED global games that queryGlobalHistory pages through, so the two can
     * be combined into a page count.
     */
    @Override
    public int totalGlobalHistoryCount(String userId) {
        return diceGlobalMapper.totalHistoryCount(userId, GameStatus.FINISHED.name());
    }

    /**
     * Lists every chat's game row for one round, converted through the full-row convert.
     */
    @Override
    public List<DiceGlobalEntity> queryGlobalGames(int number) {
        return ListUtils.convert(diceGlobalMapper.listDiceGlobal(number), this::convert);
    }

    /**
     * Passes FINISHED and the time bound to the mapper, which selects the rows.
     */
    @Override
    public List<DiceGlobalEntity> queryUnFinishedGlobalGames(Long beforeTime) {
        return ListUtils.convert(diceGlobalMapper.listUnFinishedDiceGlobal(GameStatus.FINISHED.name(), beforeTime), this::convert);
    }

    /**
     * Pages through one user's FINISHED private games: offset = (pageIndex − 1) × pageSize.
     */
    @Override
    public List<DiceEntity> queryHistory(String userId, int pageIndex, int pageSize) {
        int offset = (pageIndex - 1) * pageSize;
        return ListUtils.convert(diceMapper.queryHistory(userId, GameStatus.FINISHED.name(), offset, pageSize), this::convert);
    }

    /**
     * The count matches the rows queryHistory pages through.
     */
    @Override
    public int totalHistoryCount(String userId) {
        return diceMapper.totalHistoryCount(userId, GameStatus.FINISHED.name());
    }

    /**
     * Copies the five statistics fields one to one; the money totals stay decimal strings.
     */
    private DiceStatisticEntity convert(DiceStatisticDO diceStatisticDO) {
        DiceStatisticEntity diceStatisticEntity = new DiceStatisticEntity();
        diceStatisticEntity.setUserId(diceStatisticDO.getUserId());
        diceStatisticEntity.setTotalBet(diceStatisticDO.getTotalBet());
        diceStatisticEntity.setWinBet(diceStatisticDO.getWinBet());
        diceStatisticEntity.setTotalCount(diceStatisticDO.getTotalCount());
        diceStatisticEntity.setWinCount(diceStatisticDO.getWinCount());
        return diceStatisticEntity;
    }

    /**
     * Blank JSON columns become new ArrayLists, and the Gson types ask for ArrayList. This matters
     * because betChoose adds to, and revertChoose removes from, the returned bet list in place.
     */
    private DiceEntity convert(DiceDO diceDO) {
        if (diceDO == null) {
            return null;
        }
        DiceEntity diceEntity = new DiceEntity();
        diceEntity.setUserId(diceDO.getUserId());
        diceEntity.setGameId(diceDO.getGameId());
        diceEntity.setId(diceDO.getId());
        diceEntity.setStatus(GameStatus.fromCode(diceDO.getStatus()));
        diceEntity.setCreateTime(diceDO.getCreateTime());
        diceEntity.setModifyTime(diceDO.getModifyTime());
        diceEntity.setWin(diceDO.getWin());
        if (StringUtils.isBlank(diceDO.getOutCome())) {
            diceEntity.setOutCome(new ArrayList<>());
        } else {
            diceEntity.setOutCome(GsonUtils.fromJson(new TypeToken<ArrayList<Integer>>() {
            }.getType(), diceDO.getOutCome()));
        }
        if (StringUtils.isBlank(diceDO.getMatchBetIds())) {
            diceEntity.setMatchBetId(new ArrayList<>());
        } else {
            diceEntity.setMatchBetId(GsonUtils.fromJson(new TypeToken<ArrayList<Long>>() {
            }.getType(), diceDO.getMatchBetIds()));
        }
        if (StringUtils.isBlank(diceDO.getBetInfo())) {
            diceEntity.setBetInfo(new ArrayList<>());
        } else {
            diceEntity.setBetInfo(GsonUtils.fromJson(new TypeToken<ArrayList<DiceBetEntity>>() {
            }.getType(), diceDO.getBetInfo()));
        }
        return diceEntity;
    }

    /**
     * Used for list queries; the outcome comes from the row's own outcome column instead of the
     * round's result.
     */
    public DiceGlobalEntity convert(DiceGlobalFullDO diceGlobalDO) {
        if (diceGlobalDO == null) {
            return null;
        }

        DiceGlobalEntity diceGlobalEntity = new DiceGlobalEntity();
        diceGlobalEntity.setId(diceGlobalDO.getId());
        diceGlobalEntity.setNumber(diceGlobalDO.getNumber());
        diceGlobalEntity.setUserId(diceGlobalDO.getUserId());
        if (StringUtils.isBlank(diceGlobalDO.getOutCome())) {
            diceGlobalEntity.setOutCome(new ArrayList<>());
        } else {
            diceGlobalEntity.setOutCome(GsonUtils.fromJson(new TypeToken<ArrayList<Integer>>() {
            }.getType(), diceGlobalDO.getOutCome()));
        }
        diceGlobalEntity.setStatus(GameStatus.fromCode(diceGlobalDO.getStatus()));
        diceGlobalEntity.setCreateTime(diceGlobalDO.getCreateTime());
        diceGlobalEntity.setModifyTime(diceGlobalDO.getModifyTime());
        diceGlobalEntity.setWin(diceGlobalDO.getWin());
        if (StringUtils.isBlank(diceGlobalDO.getMatchBetIds())) {
            diceGlobalEntity.setMatchBetId(new ArrayList<>());
        } else {
            diceGlobalEntity.setMatchBetId(GsonUtils.fromJson(new TypeToken<ArrayList<Long>>() {
            }.getType(), diceGlobalDO.getMatchBetIds()));
        }
        if (StringUtils.isBlank(diceGlobalDO.getBetInfo())) {
            diceGlobalEntity.setBetInfo(new ArrayList<>());
        } else {
            diceGlobalEntity.setBetInfo(GsonUtils.fromJson(new TypeToken<ArrayList<DiceBetEntity>>() {
            }.getType(), diceGlobalDO.getBetInfo()));
        }
        return diceGlobalEntity;
    }

    /**
     * Used by queryGlobalGame. The outcome is the round's shared result passed in, which is an
     * empty immutable list for a round not yet drawn; bet info and matched IDs still come from the
     * chat's row.
     */
    public DiceGlobalEntity convert(DiceGlobalDO diceGlobalDO, List<Integer> result) {
        if (diceGlobalDO == null) {
            return null;
        }

        DiceGlobalEntity diceGlobalEntity = new DiceGlobalEntity();
        diceGlobalEntity.setId(diceGlobalDO.getId());
        diceGlobalEntity.setNumber(diceGlobalDO.getNumber());
        diceGlobalEntity.setUserId(diceGlobalDO.getUserId());
        diceGlobalEntity.setOutCome(result);
        diceGlobalEntity.setStatus(GameStatus.fromCode(diceGlobalDO.getStatus()));
        diceGlobalEntity.setCreateTime(diceGlobalDO.getCreateTime());
        diceGlobalEntity.setModifyTime(diceGlobalDO.getModifyTime());
        diceGlobalEntity.setWin(diceGlobalDO.getWin());
        if (StringUtils.isBlank(diceGlobalDO.getMatchBetIds())) {
            diceGlobalEntity.setMatchBetId(new ArrayList<>());
        } else {
            diceGlobalEntity.setMatchBetId(GsonUtils.fromJson(new TypeToken<ArrayList<Long>>() {
            }.getType(), diceGlobalDO.getMatchBetIds()));
        }
        if (StringUtils.isBlank(diceGlobalDO.getBetInfo())) {
            diceGlobalEntity.setBetInfo(new ArrayList<>());
        } else {
            diceGlobalEntity.setBetInfo(GsonUtils.fromJson(new TypeToken<ArrayList<DiceBetEntity>>() {
            }.getType(), diceGlobalDO.getBetInfo()));
        }
        return diceGlobalEntity;
    }

}
