/*
 * Runs a one-player slot machine in a Telegram group chat. A command posts a message with buttons
 * and stores a waiting game. A start callback switches that game to running and copies the bet
 * into its extra info. Each pull animates the reels by editing that same message, settles the
 * round and chains a new running round under a fresh uuid. A settle callback refunds the open
 * round's bet and closes the session. Rounds of one session share the chat message id and the
 * first modifyTime, and the lockMap entry set during a pull blocks both further pulls and
 * settling.
 */
package com.brabevia.game_bot.games.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Uninterruptibles;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameStatus;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcGameStage;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.games.entity.slot.SlotGameExtra;
import com.brabevia.game_bot.games.entity.slot.SlotResultExtra;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.YcGameModel;
import com.brabevia.game_bot.models.YcResultModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.SlotIconUtils;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;
import com.brabevia.game_bot.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * Spring component with the default singleton scope, so one lockMap is shared by every chat and
 * every callback this bean handles.
 */
@Component
public class SlotGame extends BaseGameOnGroup implements Game {

    private static final Logger log = LoggerFactory.getLogger(SlotGame.class);

    /**
     * Outer key is the chat id and inner key is the user id; an inner entry means a pull is in
     * progress for that user in that chat. Only containsKey is ever checked, never the stored
     * value. Inner maps are created lazily by computeIfAbsent and are never removed; only their
     * user entries are.
     */
    private Map<Long, Map<Long, Boolean>> lockMap = new ConcurrentHashMap<>();

    /**
     * The message has to be sent before createGame, because the game record stores its Telegram
     * message id and every later edit of the same message targets that id.
     */
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Long chatId = update.getMessage().getChatId();
        String uuid = UuidUtils.generateUUID();
        User user = update.getMessage().getFrom();
        Long userId = user.getId();
        // The locale is resolved once here and saved with the game, so later callbacks read it
        // back through gameModel.getLang() instead of resolving it again.
        Locale lang = sysConfigService.getLang(userId, chatId);
        setHeaderInfo(responseMsg, lang);
        SlotGameExtra init = SlotGameExtra.init();
        // The same uuid goes into the extra JSON, the keyboard callback data and createGame, which
        // lets a later button press find this record.
        init.addUuid(uuid);
        String extraInfos = init.toJson();
        responseMsg.setReplyMarkup(buildCommonKeyBord(uuid, lang));
        Message send = sender.send(responseMsg);
        Integer messageId = send.getMessageId();
        gameService.createGame(userId, uuid, gameType().getType(), extraInfos, chatId, messageId, lang);
    }

    /**
     * Answers "no one bets" and stops when no bet rows exist for the uuid. Otherwise one
     * transactional call changes status from WAIT to RUNNING, copies the first bet into the extra
     * JSON, updates the bet rows' stage and edits the message to show the pull keyboard.
     */
    @Override
    protected void handleCallBackOnStart(Update update, GameCallBackContext gameCallBackContext) {
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        String uuid = gameModel.getUuid();
        Integer participants = gameModel.getParticipants();
        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
        if (CollectionUtils.isEmpty(ycGameExtModels)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.HINT_NO_ONE_BETS, lang), callbackDataId));
            return;
        }
        try {
            transactionService.transactionalCall(() -> {
                // 更新游戏为进行中
                GameStatus oldStatus = GameStatus.WAIT;
                GameStatus newStatus = GameStatus.RUNNING;
                // 只有一个下注
                if (!gameService.updateStatusAndParticipants(uuid, newStatus, oldStatus, participants, participants)) {
                    throw new RuntimeException("更新yc游戏状态失败：" + uuid);
                }
                // 把下注存入游戏扩展信息
                String betCash = ycGameExtModels.get(0).getBetCash();
                String extraInfo = gameModel.getExtraInfo();
                SlotGameExtra slotGameExtra = gameModel.toSlotGameExtra();
                slotGameExtra.setBet(betCash);
                // The extra JSON read with the game model is passed as the expected old value, so
                // the write fails and throws if another writer changed it in between.
                if (!gameService.updateExtraInfo(uuid, slotGameExtra.toJson(), extraInfo)) {
                    throw new RuntimeException("更新extraInfo失败：" + uuid);
                }
                int size = ycGameExtModels.size();
                // 更新yc游戏状态到投注结束
                int updateCount = ycGameService.updateStagesByUuid(uuid, YcGameStage.CHOOSE, YcGameStage.BET);
                // Both checks must hold: the number of rows listed and the participants count must
                // each equal the rows updated. With participants 1 and two listed rows that both
                // update, updateCount is 2, so the first check passes and the second throws
                // IllegalArgumentException.
                Preconditions.checkArgument(size == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Preconditions.checkArgument(participants == updateCount, "更新yc游戏状态到投注结束失败：" + uuid);
                Long chatId = update.getCallbackQuery().getMessage().getChatId();
                int messageId = update.getCallbackQuery().getMessage().getMessageId();
                // The first message edit happens inside the transactional call, so an exception
                // that escapes the retry reaches the catch below just as a database failure would.
                RetryUtil.executeWithDefaultRetry(() -> {
                    // The countdown shows the full chooseTimeLimitInSecond value of 100. The text
                    // supplier is only evaluated when generateEditMessage builds the text.
                    sender.editSync(generateEditMessage(chatId, messageId, uuid, chooseTimeLimitInSecond() + "",
                            () -> {
                                // 上次结果
                                String lastResultsDisplay = slotGameExtra.getLastResultsDisplay();
                                // 投注人显示
                                String userInfo = buildUserInfo(ycGameExtModels.get(0), Collections.emptyList(), lang);
                                // 历史记录
                                String historyInfo = buildHistoryInfo(chatId, lang);
                                // The body is three blocks separated by newlines: the previous
                                // reel display, the player line and the recent result history.
                                return lastResultsDisplay + "\n" + userInfo + "\n" + historyInfo;
                            }, lang));
                });
            });
        } catch (Exception e) {
            // The failure is logged and the user who pressed gets a start-failed answer; the
            // exception is not rethrown.
            log.error("slot game start failed: ", e);
            sender.answer(
                    buildAnswer(I18nUtils.getMessage(LanCode.HINT_START_FAILED, lang), callbackDataId));
        }
    }

    /**
     * Checks in order that the caller has a bet in this round, that the round is not finished,
     * that the time window is open and that no pull is running. It then hands the spin and
     * settlement to the slot thread pool, and the callback thread returns without waiting for
     * them.
     */
    @Override
    protected void handleCallBackOnChoose(Update update, GameCallBackContext gameCallBackContext) {
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();

        // 检查该用户是否在游戏中
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        // Only the user holding the bet for this uuid can pull; anyone else gets a not-in-game
        // answer.
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }

        // 检查该游戏是否已经结束
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        // 检查游戏时间，大于时间限制则不能操作
        Long modifyTime = gameModel.getModifyTime();
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;

        if (timeElapsed >= chooseTimeLimitInSecond() * 1000) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.ALREADY_END, lang), callbackDataId));
            return;
        }
        // 想要返回的倒计时
        long countDown = (chooseTimeLimitInSecond() * 1000 - timeElapsed) / 1000;

        // 检查用户锁是否生效，防止双击穿透
        if (!checkUserLockAvailable(chatId, userId)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SLOT_IS_RUNNING, lang), callbackDataId));
            return;
        }
        // The extra JSON is parsed from the snapshot read before the spin. The worker changes this
        // object, and its original JSON is the expected old value for the later compare-and-set.
        SlotGameExtra slotGameExtra = gameModel.toSlotGameExtra();

        // Synchronizing on the interned uuid serialises callbacks for the same round within this
        // JVM. The monitor is released as soon as the task is queued, not when the spin ends.
        synchronized (uuid.intern()) {
            // 多次检查用户锁，因为有多次线程进入的拷贝
            if (!checkUserLockAvailable(chatId, userId)) {
                sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SLOT_IS_RUNNING, lang), callbackDataId));
                return;
            }

            String chooseValue = gameCallBackContext.getChooseValue();
            // Only the TOGGLE button starts a pull; any other choose value leaves this block
            // without doing anything.
            if (ButtonMsg.TOGGLE.getValue().equals(chooseValue)) {
                // 上锁
                ThreadPoolUtils.getThreadPoolForSlotRun().execute(() -> {
                    try {
                        // The lock entry is set inside the pool task. putIfAbsent leaves an
                        // existing entry in place, and the finally below removes it either way.
                        lockMap.computeIfAbsent(chatId, k -> new ConcurrentHashMap<>()).putIfAbsent(userId,
                                true);
                        Integer messageId = gameModel.getMessageId();
                        // 所有的滚动结果
                        List<List<String>> finalResults = slotGameExtra.buildCurrentFullResults();
                        // 滚轮
                        rolling(3, slotGameExtra, finalResults, chatId, messageId, uuid, countDown, lang);
                        // 转账等逻辑
                        transactionService.transactionalCall(() -> {
                            // 判定余额是否够
                            boolean moneyIsNotEnough = false;
                            // The balance is checked before this round's winnings are credited, so
                            // a win in this round does not count toward affording the next bet.
                            // This round's stake was deducted when the round was created.
                            String betCash = ycGameModel.getBetCash();
                            if (!checkMoneyIsEnough(userId, betCash)) {
                                moneyIsNotEnough = true;
                            }

                            // 记录本轮的结果
                            SlotResultExtra resultExtra = slotGameExtra.generateSlotResult();
                            ycGameService.createGameResult(uuid, resultExtra.toJson());
                            // 结算
                            slotGameExtra.calculate();
                            if (slotGameExtra.isWin()) {
                                // The credit is a compare-and-set on cash: old is read, new is old
                                // + winMoney, and the update fails and throws if cash changed in
                                // between. For example, old 90 with a win of 30 writes 120.
                                String oldCash = accountService.queryAccount(userId).getCash();
                                String newCash = MoneyUtils.add(oldCash, slotGameExtra.getWinMoney());
                                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                                    log.error("更新账户失败");
                                    throw new RuntimeException("更新账户失败");
                                }
                                ycGameService.endGame(userId, uuid, YcResultStatus.WIN, slotGameExtra.getWinMoney());
                            } else {
                                // A loss records "0" because the stake was already taken when the
                                // round opened.
                                ycGameService.endGame(userId, uuid, YcResultStatus.LOSE, "0");
                            }
                            // 更新游戏状态和扩展字段
                            if (!gameService.updateExtraInfo(uuid, slotGameExtra.toJson(),
                                    gameModel.getExtraInfo())) {
                                log.error("更新game extra info 失败");
                                throw new RuntimeException("更新game extra info 失败");
                            }
                            // The current round is ended whether or not a next round follows.
                            gameService.endGame(uuid);
                            if (!moneyIsNotEnough) {
                                // The next round gets a new uuid but reuses the message id and the
                                // original modifyTime. This keeps the same message and lets the
                                // 100-second window run across every round of the session.
                                String newUuid = UuidUtils.generateUUID();
                                // 重新生成一个投注
                                SlotGameExtra init = slotGameExtra.initNext(newUuid, finalResults);
                                gameService.createRunningGameWithModifyTime(userId, newUuid, gameType().getType(),
                                        init.toJson(), chatId, messageId, modifyTime, lang);
                                String oldCash = accountService.queryAccount(userId).getCash();
                                String newCash = MoneyUtils.subtract(oldCash, betCash);
                                // 不够则抛出异常
                                if (MoneyUtils.isSmallThan(newCash, "0")) {
                                    sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.MONEY_NOT_ENOUGH, lang),
                                            callbackDataId));
                                    throw new RuntimeException("余额不足");
                                }
                                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                                    log.error("更新账户失败");
                                    throw new RuntimeException("更新账户失败");
                                }
                                // The new round gets a bet row with the same stake, so the next
                                // pull passes the in-game check for newUuid.
                                ycGameService.createChoosingGameBet(userId, newUuid, betCash);
                                // 发送下一个
                                RetryUtil.executeWithRetry(() -> {
                                    sender.editSync(generateEditMessage(chatId, messageId, newUuid,
                                            calculateCountDownTime(modifyTime) + "", () -> {
                                                List<String> finishedUuid = init.listFinishedUuid();
                                                List<YcGameExtModel> ycGameExtModels = ycGameService
                                                        .listAllByUuid(newUuid);
                                                List<GameModel> finishedGames = gameService.listByUuids(finishedUuid);
                                                // Sorting by id keeps the numbered round lines in
                                                // buildUserInfo in id order.
                                                finishedGames.sort(Comparator.comparing(GameModel::getId));
                                                String userInfo = buildUserInfo(ycGameExtModels.get(0), finishedGames,
                                                        lang);
                                                // 历史记录
                                                String newHistoryInfo = buildHistoryInfo(chatId, lang);
                                                return init.getLastResultsDisplay() + "\n" + userInfo + "\n"
                                                        + newHistoryInfo;
                                            }, lang));
                                }, 3, 2000);
                            } else {
                                // When the balance cannot cover another bet, the message switches
                                // to the end layout with the end keyboard and a total, and no
                                // further round is created.
                                RetryUtil.executeWithRetry(() -> {
                                    sender.editSync(generateEndEditMessage(chatId, messageId, uuid,
                                            calculateCountDownTime(modifyTime) + "", () -> {
                                                List<YcGameExtModel> ycGameExtModels = ycGameService
                                                        .listAllByUuid(uuid);
                                                List<GameModel> finishedGames = gameService
                                                        .listByUuids(slotGameExtra.listFinishedUuid(uuid));
                                                finishedGames.sort(Comparator.comparing(GameModel::getId));
                                                String userInfo = buildUserInfo(ycGameExtModels.get(0), finishedGames,
                                                        true, lang);
                                                // 历史记录
                                                String newHistoryInfo = buildHistoryInfo(chatId, lang);
                                                return SlotIconUtils.generateSlotIcon(finalResults) + "\n" + userInfo
                                                        + "\n" + newHistoryInfo;
                                            }, lang));
                                }, 3, 2000);
                                // A congratulation reply is posted only if the session total is
                                // not below zero; sendReplyToEndGame checks this itself.
                                sendReplyToEndGame(chatId, messageId,
                                        slotGameExtra.listFinishedUuid(uuid));
                            }
                        });
                    } catch (Exception e) {
                        log.error("error occurs: ", e);
                    } finally {
                        // The lock is released in finally, so any failure, including the
                        // money-not-enough throw, lets the user pull or settle again.
                        releaseUserLock(chatId, userId);
                    }
                });
            }
        }
    }

    /**
     * Shows loopTimes frames, the last always being finalResults. The history block is queried
     * once before the loop, so every frame shows the same history, and countDown stays at the
     * value computed before the spin.
     */
    private void rolling(int loopTimes, SlotGameExtra slotGameExtra,
                         List<List<String>> finalResults, long chatId, int messageId, String uuid, long countDown,
                         Locale lang) {
        String historyInfo = buildHistoryInfo(chatId, lang);
        for (int i = 1; i <= loopTimes; i++) {
            String randomDisplay;
            if (i == loopTimes) {
                randomDisplay = SlotIconUtils.generateSlotIcon(finalResults);
            } else {
                // Earlier frames show a random display that has no link to the settled result.
                randomDisplay = slotGameExtra.geRandomDisplay();
            }
            RetryUtil.executeWithRetry(() -> {
                sender.editSync(generateEditMessage(chatId, messageId, uuid, countDown + "",
                        () -> randomDisplay + "\n" + historyInfo, lang));
            }, 3, 1000);
            // The sleep runs after every frame, including the last, so Telegram shows the final
            // reels for 2 seconds before settlement edits the message again.
            Uninterruptibles.sleepUninterruptibly(2000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Settles the session. If earlier rounds finished, the open round is deleted; otherwise it is
     * reverted and marked REVERT. In both cases the open round's bet is refunded, the message is
     * edited to the end layout and a congratulation reply may follow.
     */
    @Override
    protected void handleCallBackOnEnd(Update update, GameCallBackContext gameCallBackContext) {
        // 若滚动中，应该返回
        String callbackDataId = gameCallBackContext.getCallbackDataId();
        GameModel gameModel = gameCallBackContext.getGameModel();
        Locale lang = gameModel.getLang();
        Long chatId = gameModel.getChatId();
        String uuid = gameModel.getUuid();
        Integer messageId = gameModel.getMessageId();

        UserModel userModel = gameCallBackContext.getUserModel();
        Long userId = userModel.getUserId();

        // 检查该用户是否在游戏中
        YcGameModel ycGameModel = ycGameService.queryGameBet(userId, uuid);
        if (ycGameModel == null) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.NOT_IN_GAME, lang), callbackDataId));
            return;
        }
        // 检查解锁，如果在用户集合，则返回错误信息
        if (lockMap.computeIfAbsent(chatId, k -> new ConcurrentHashMap<>()).containsKey(userId)) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.SLOT_IS_RUNNING, lang), callbackDataId));
            return;
        }
        // 检查该游戏是否已经结束
        if (StringUtils.equals(gameModel.getStatus(), GameStatus.FINISHED.name())) {
            sender.answer(buildAnswer(I18nUtils.getMessage(LanCode.GAME_FINISHED, lang), callbackDataId));
            return;
        }

        Long modifyTime = gameModel.getModifyTime();
        try {
            SlotGameExtra slotGameExtra = gameModel.toSlotGameExtra();
            transactionService.transactionalCall(() -> {
                // 有已完成的轮次，则删除当前这一轮
                List<String> finishedUuids = slotGameExtra.listFinishedUuid();
                if (CollectionUtils.isNotEmpty(finishedUuids)) {
                    gameService.deleteGame(uuid);
                    ycGameService.deleteGame(uuid);
                } else {
                    // 恢复该轮的投注
                    slotGameExtra.revert();
                    if (!gameService.updateExtraInfo(uuid, slotGameExtra.toJson(),
                            gameModel.getExtraInfo())) {
                        log.error("更新game extra info 失败");
                        throw new RuntimeException("更新game extra info 失败");
                    }
                    gameService.endGame(uuid);
                    // 标记本轮为撤回
                    ycGameService.endGame(userId, uuid, YcResultStatus.REVERT, "0");
                }
                // 返还本轮投注的钱
                String cash = accountService.queryAccount(userId).getCash();
                String newCash = MoneyUtils.add(cash, ycGameModel.getBetCash());
                if (!accountService.updateAccount(userId, newCash, cash)) {
                    log.error("更新账户信息失败");
                    sender.answer(
                            buildAnswer(I18nUtils.getMessage(LanCode.END_FAILED, lang), callbackDataId));
                    throw new RuntimeException("更新账户信息失败");
                }
                // 结束告示
                RetryUtil.executeWithRetry(() -> {
                    sender.editSync(generateEndEditMessage(chatId, messageId, uuid,
                            calculateCountDownTime(modifyTime) + "", () -> {
                                List<String> finishedUuid = slotGameExtra.listFinishedUuid();
                                // With no finished rounds, the overload taking the current uuid is
                                // used. Both other branches read the same plain list. get(0) below
                                // needs this list to be non-empty, and its first uuid supplies the
                                // bet row for the player line.
                                if (CollectionUtils.isEmpty(finishedUuid)) {
                                    finishedUuid = slotGameExtra.listFinishedUuid(uuid);
                                } else {
                                    finishedUuid = slotGameExtra.listFinishedUuid();
                                }
                                List<YcGameExtModel> ycGameExtModels = ycGameService
                                        .listAllByUuid(finishedUuid.get(0));
                                List<GameModel> finishedGames = gameService.listByUuids(finishedUuid);
                                finishedGames.sort(Comparator.comparing(GameModel::getId));
                                String userInfo = buildUserInfo(ycGameExtModels.get(0), finishedGames, true, lang);
                                // 历史记录
                                String newHistoryInfo = buildHistoryInfo(chatId, lang);
                                return slotGameExtra.getLastResultsDisplay() + "\n" + userInfo + "\n" + newHistoryInfo;
                            }, lang));
                }, 3, 2000);
            });
            // The reply is sent after the transactional call returns. It does nothing when none of
            // these uuids matches a game, or when the total is negative.
            sendReplyToEndGame(chatId, messageId, slotGameExtra.listFinishedUuid());
        } catch (Exception e) {
            // Logged at info level and rethrown to the caller, unlike the start handler, which
            // swallows its failure.
            log.info("error occurs:", e);
            throw e;
        }
    }

    /**
     * Adds winMoney for each winning game and subtracts the bet for every other game. For example,
     * win 30, lose 10, lose 10 gives 10, which is posted. A negative total posts nothing, while
     * exactly 0 is still posted.
     */
    protected void sendReplyToEndGame(Long chatId, Integer messageId, List<String> uuids) {
        List<GameModel> finishedGames = gameService.listByUuids(uuids);
        if (CollectionUtils.isEmpty(finishedGames)) {
            return;
        }
        // 统计
        String total = "0";
        for (GameModel historyGameModel : finishedGames) {
            SlotGameExtra slotGameExtra = historyGameModel.toSlotGameExtra();
            if (slotGameExtra.isWin()) {
                total = MoneyUtils.add(total, slotGameExtra.getWinMoney());
            } else {
                total = MoneyUtils.subtract(total, slotGameExtra.getBet());
            }
        }
        if (MoneyUtils.isSmallThan(total, "0")) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The user and locale come from the first listed game; each listed game belongs to this
        // one session.
        Long userId = finishedGames.get(0).getUserId();
        Locale lang = finishedGames.get(0).getLang();
        UserModel userModel = userService.queryUser(userId);

        // 获取称号
        String title = userModel.getTitle();
        if (StringUtils.isBlank(title)) {
            AccountModel accountModel = accountService.queryAccountWithCache(userId);
            title = SystemTitle.getTitle(accountModel.getCash());
        }

        // The names and title are escaped because the message uses HTML parse mode and the title
        // sits inside an anchor.
        String firstName = TgHtmlUtil.htmlEscape(userModel.getFirstName());
        String lastName = TgHtmlUtil.htmlEscape(userModel.getLastName());
        title = TgHtmlUtil.htmlEscape(title);
        sb.append(String
                        .format(I18nUtils.getMessage(LanCode.SUB_CONGRATULATIONS, lang),
                                "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, MoneyUtils
                                        .formatMoney(total)))
                .append("\n");
        String text =
                String.format(I18nUtils.getMessage(LanCode.GAME_CONGRATULATIONS, lang), chineseName(lang),
                        sb);
        // A random key is picked from cheersLan and localised, so the closing line varies between
        // replies.
        String cheerMsg = I18nUtils.getMessage(RandomJudger.randomGet(cheersLan), lang);
        SendMessage message = new SendMessage();
        message.setChatId(chatId);
        message.setText(text + "\n" + cheerMsg);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(disableWebPreview);
        // Sent as a reply to the game message so the congratulation is threaded under it.
        message.setReplyToMessageId(messageId);
        RetryUtil.executeWithRetry(() -> sender.send(message), 3, 2000);
    }

    /**
     * Builds the running layout: no total line.
     */
    private String buildUserInfo(YcGameExtModel gameModel, List<GameModel> historyGameModels, Locale locale) {
        return buildUserInfo(gameModel, historyGameModels, false, locale);
    }

    /**
     * Builds the title line, the bet line and one numbered line per history round, starting at 1.
     * When isEnd is set it adds a total, where rounds that are neither win nor lose contribute
     * nothing. For example, win 25 and lose 10 give 15, shown with the win template.
     */
    private String buildUserInfo(YcGameExtModel gameModel, List<GameModel> historyGameModels, boolean isEnd,
                                 Locale locale) {
        StringBuilder sb = new StringBuilder();
        Long userId = gameModel.getUserId();
        String firstName = StringUtils.defaultString(gameModel.getFirstName(), "");
        String lastName = StringUtils.defaultString(gameModel.getLastName(), "");
        String title = gameModel.getTitle();
        // 获取称号
        if (StringUtils.isBlank(title)) {
            AccountModel accountModel = accountService.queryAccountWithCache(userId);
            title = SystemTitle.getTitle(accountModel.getCash());
        }

        firstName = TgHtmlUtil.htmlEscape(firstName);
        lastName = TgHtmlUtil.htmlEscape(lastName);
        title = TgHtmlUtil.htmlEscape(title);
        sb.append(String.format(I18nUtils.getMessage(LanCode.COMMON_TITLE, locale), gameLink, title, firstName,
                lastName));
        sb.append(String.format(I18nUtils.getMessage(LanCode.BET_TEMPLATE, locale),
                MoneyUtils.wrapWin(MoneyUtils.formatMoney(gameModel.getBetCash()))));
        // 历史记录
        if (CollectionUtils.isNotEmpty(historyGameModels)) {
            sb.append("\n");
            int count = 1;
            for (GameModel historyGameModel : historyGameModels) {
                SlotGameExtra slotGameExtra = historyGameModel.toSlotGameExtra();
                sb.append(slotGameExtra.buildEachRoundDisplay(count, locale)).append("\n");
                count++;
            }
        }
        // 是否展示总额
        if (isEnd) {
            // 统计
            String total = "0";
            for (GameModel historyGameModel : historyGameModels) {
                SlotGameExtra slotGameExtra = historyGameModel.toSlotGameExtra();
                if (slotGameExtra.isWin()) {
                    total = MoneyUtils.add(total, slotGameExtra.getWinMoney());
                } else if (slotGameExtra.isLose()) {
                    total = MoneyUtils.subtract(total, slotGameExtra.getBet());
                }
            }
            sb.append(TgHtmlUtil.wrapWithBold(I18nUtils.getMessage(LanCode.TOTAL_AMOUNT, locale)))
                    .append("\n");
            // The comparison is strict, so a total of 0 uses the lose template, with the absolute
            // value showing 0.
            if (MoneyUtils.isBigThan(total, "0")) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale),
                        MoneyUtils.formatMoney(total)));
            } else {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale),
                        MoneyUtils.formatMoney(MoneyUtils.toAbsolute(total))));
            }
        }

        return String.format(I18nUtils.getMessage(LanCode.GAME_PLAYER_LIST_TEMPLATE, locale), sb);
    }

    /**
     * Reads up to getResultLimit results, 10, either across all chats or for this chat only,
     * depending on the global history setting. The count shown is the number actually returned, so
     * 0 when nothing comes back.
     */
    private String buildHistoryInfo(Long chatId, Locale locale) {
        List<YcResultModel> ycResultModels;
        if (sysConfigService.useGlobalHistory()) {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), getResultLimit());
        } else {
            ycResultModels = ycGameService.chooseLatestBetResult(gameType().getType(), chatId,
                    getResultLimit());
        }
        int size = CollectionUtils.isEmpty(ycResultModels) ? 0 : ycResultModels.size();
        String resultsString = buildHistoryListInfo(ycResultModels, locale);
        return String.format(I18nUtils.getMessage(LanCode.HISTORY_TEMPLATE, locale), size, resultsString);
    }

    /**
     * Running layout: shows the countdown and the pull keyboard.
     */
    private EditMessageText generateEditMessage(long chatId, int messageId, String uuidStr,
                                                String leftTimeInSeconds, Supplier<String> messagesProducer,
                                                Locale lang) {
        return generateEditMessage(chatId, messageId, uuidStr, leftTimeInSeconds, messagesProducer, false,
                lang);
    }

    /**
     * End layout: the countdown argument is accepted but the end template does not use it, and the
     * end keyboard replaces the pull keyboard.
     */
    private EditMessageText generateEndEditMessage(long chatId, int messageId, String uuidStr,
                                                   String leftTimeInSeconds, Supplier<String> messagesProducer,
                                                   Locale lang) {
        return generateEditMessage(chatId, messageId, uuidStr, leftTimeInSeconds, messagesProducer, true,
                lang);
    }

    /**
     * The supplier is called exactly once, here, so any database reads inside it run when the
     * message is built rather than when the caller created it.
     */
    private EditMessageText generateEditMessage(long chatId, int messageId, String uuidStr,
                                                String leftTimeInSeconds, Supplier<String> messagesProducer,
                                                boolean isEnd, Locale lang) {
        EditMessageText editMessageText = new EditMessageText();
        editMessageText.setChatId(String.valueOf(chatId));
        editMessageText.setMessageId(messageId);
        if (isEnd) {
            editMessageText.setText(
                    String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_SINGLE_END, lang), chineseName(lang),
                            messagesProducer.get(), getAdvertiseLink(lang)));
        } else {
            editMessageText
                    .setText(String.format(I18nUtils.getMessage(LanCode.PLAY_TEMPLATE_WITH_SINGLE_RUNNING, lang),
                            chineseName(lang),
                            leftTimeInSeconds,
                            messagesProducer.get(), getAdvertiseLink(lang)));
        }
        editMessageText.setParseMode("HTML");
        editMessageText.setDisableWebPagePreview(disableWebPreview);
        if (isEnd) {
            editMessageText.setReplyMarkup(buildEndKeyBord(lang));
        } else {
            editMessageText.setReplyMarkup(buildChooseKeyBord(uuidStr, lang));
        }
        return editMessageText;
    }

    /**
     * Three rows: pull once with the round uuid, balance and sign-in without a uuid, and settle
     * with the uuid. The uuid in the pull and settle data routes presses back to this round.
     */
    @Override
    protected InlineKeyboardMarkup buildChooseKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        // 开始
        rowsInline.add(createButtonRow(
                ButtonMsg.TOGGLE.generatePairWithUuid(
                        I18nUtils.getMessage(LanCode.SLOT_PULL_ONCE, locale) + " " + ButtonMsg.TOGGLE.getName(),
                        uuid)));
        // 检查余额、签到
        rowsInline.add(createButtonRow(
                ButtonMsg.CHECK_BALANCE.generatePairWithName(
                        ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale)),
                ButtonMsg.SIGN_MONEY.generatePairWithName(
                        ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));

        // 结算
        rowsInline.add(createButtonRow(ButtonMsg.END_GAME
                .generatePair(ButtonMsg.END_GAME.getName() + I18nUtils.getMessage(LanCode.SETTLE_GAME, locale),
                        uuid)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);

        return inlineKeyboardMarkup;
    }

    @Override
    protected String buildHistoryListInfo(List<YcResultModel> ycResultModels, Locale locale) {
        String resultsString = I18nUtils.getMessage(LanCode.NO_RESULT, locale);
        if (CollectionUtils.isNotEmpty(ycResultModels)) {
            // The list is sorted in place, newest id first, so the caller's list is reordered. An
            // empty or null list yields the NO_RESULT text.
            ycResultModels.sort(Comparator.comparing(YcResultModel::getId).reversed());
            resultsString = ycResultModels.stream()
                    .map(YcResultModel::getSlotResults)
                    .collect(Collectors.joining("\n"));
        }
        return resultsString;
    }

    @Override
    protected int getResultLimit() {
        // This caps how many recent results the history block requests.
        return 10;
    }

    @Override
    protected int chooseTimeLimitInSecond() {
        // This 100-second window is shared by the pull check and calculateCountDownTime, and it is
        // measured from the session's original modifyTime.
        return 100;
    }

    @Override
    protected int participantsLimit() {
        // Limiting participants to one is why only the first bet row is ever read.
        return 1;
    }

    @Override
    protected GameType gameType() {
        return GameType.SLOT;
    }

    @Override
    protected ButtonMsg chooseButton() {
        return ButtonMsg.TOGGLE;
    }

    @Override
    protected String chineseName(Locale locale) {
        // The display name is the localised game-type name followed by the slot emoji, used in the
        // message templates.
        return gameType().getName(locale) + "🎰";
    }

    /**
     * Uses the same formula as the pull handler but returns 0 instead of refusing. For example, a
     * modifyTime 120 s ago gives 0, and one 40 s ago gives 60.
     */
    private long calculateCountDownTime(long modifyTime) {
        long nowTime = System.currentTimeMillis();
        long timeElapsed = nowTime - modifyTime;
        if (timeElapsed >= chooseTimeLimitInSecond() * 1000) {
            return 0;
        }
        return (chooseTimeLimitInSecond() * 1000 - timeElapsed) / 1000;
    }

    /**
     * Returns true when cash is greater than or equal to the bet, so a balance exactly equal to
     * the bet still counts as enough.
     */
    private boolean checkMoneyIsEnough(long userId, String betCash) {
        AccountModel accountModel = accountService.queryAccount(userId);
        String cash = accountModel.getCash();
        return MoneyUtils.isBigThanAndEqual(cash, betCash);
    }

    /**
     * The user is free when the chat's inner map holds no entry for them. The call may create an
     * empty inner map for the chat as a side effect.
     */
    private boolean checkUserLockAvailable(long chatId, long userId) {
        return !lockMap.computeIfAbsent(chatId, k -> new ConcurrentHashMap<>()).containsKey(userId);
    }

    /**
     * Only the user's entry is removed; the chat's inner map stays in lockMap.
     */
    private void releaseUserLock(long chatId, long userId) {
        lockMap.computeIfAbsent(chatId, k -> new ConcurrentHashMap<>()).remove(userId);
    }
}
