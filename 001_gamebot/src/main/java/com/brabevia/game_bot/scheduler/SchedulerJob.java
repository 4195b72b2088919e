/*
 * Runs the bot's periodic jobs on Spring schedules in the Asia/Shanghai zone. It hands waiting
 * events to handlers keyed by game type, rebuilds the cash ranking and the weekly and monthly win
 * rankings, settles stale games, refunds expired red packs, posts automatic red packs to
 * configured groups, syncs stored user names from a cache of recent callers, marks lucky chatters,
 * and draws global dice rounds. afterPropertiesSet must fill the handler map before scheduleEvent
 * does anything, and setClient must supply the Telegram sender before sending or deleting messages
 * can work. Money moves as strings through MoneyUtils, inside
 * transactionService.transactionalCall, with deposit updates that take both the new and the old
 * value.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.cache.GlobalUserCacheMap;
import com.brabevia.game_bot.cache.GlobalUserInfo;
import com.brabevia.game_bot.cache.RedPackCache;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.admincmd.structure.ChatCountContainer;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.EventModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.models.enums.RedPackMode;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.DiceService;
import com.brabevia.game_bot.service.EventHandler;
import com.brabevia.game_bot.service.EventService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.service.entity.DiceGlobalEntity;
import com.brabevia.game_bot.service.entity.DiceGlobalResultEntity;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;
import com.brabevia.game_bot.utils.ThreadPoolUtils;
import com.brabevia.game_bot.utils.TimeUtils;
import com.brabevia.game_bot.utils.UuidUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.DeleteMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

/**
 * A single Spring bean, so the handler map, the batch flag, the sender client and the fixed bot
 * user below are shared by every scheduled method.
 */
@Component
public class SchedulerJob implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(SchedulerJob.class);

    /**
     * Used only for the automatic red pack messages; unlike the two limits below, its placeholder
     * has no default value.
     */
    @Value("${disable.web.preview}")
    protected Boolean disableWebPreview;
    @Autowired
    private AccountService accountService;
    @Autowired
    private GameService gameService;
    @Autowired
    private YcGameService ycGameService;
    @Autowired
    private AdService adService;
    @Autowired
    private UserService userService;
    @Autowired
    private RedPackService redPackService;
    @Autowired
    private RedPackCache redPackCache;
    @Autowired
    private TransactionService transactionService;

    /**
     * Page size for the keyset paging in scheduleRank; a page shorter than this ends the paging.
     */
    @Value("${rank_query_limit:1000}")
    private Integer rankQueryLimit;
    /**
     * Upper bound on how many expired red packs one query pass of scheduleExpiredRedPack returns.
     */
    @Value("${expired_red_pack_query_limit:1000}")
    private Integer expiredRedPackQueryLimit;
    @Autowired
    private SysConfigService sysConfigService;
    /**
     * Not injected; stays null until setClient is called, and autoRedPack returns early while it
     * is null.
     */
    private DefaultAbsSender client;
    @Autowired
    private List<EventHandler> eventHandlers;
    @Autowired
    private EventService eventService;
    @Autowired
    private GlobalUserCacheMap globalUserCacheMap;
    @Autowired
    private DiceService diceService;

    /**
     * Maps a game type string to its handler; filled once at startup, and a second handler with
     * the same type replaces the first through HashMap.put.
     */
    private Map<String, EventHandler> delegateMap = new HashMap<>();
    /**
     * Set by compareAndSet at the start of an event batch and cleared in its finally block, so
     * overlapping ticks of scheduleEvent see true and return.
     */
    private final AtomicBoolean eventBatchRunning = new AtomicBoolean(false);
    /**
     * Fixed identity with id -1 that owns the automatic red packs; the refund notice in
     * scheduleExpiredRedPack skips owner -1, and handleNotFinishedGame closes bets of negative
     * user ids without a refund.
     */
    private User botUser = new User() {{
        setId(-1L);
        setFirstName("Example-游戏平台");
        setLastName("红包机器人");
        setUserName("game_bot");
    }};

    @Override
    public void afterPropertiesSet() throws Exception {
        // Builds the type lookup that scheduleEvent dispatches on; handlers are looked up by
        // gameType().getType().
        for (EventHandler eventHandler : eventHandlers) {
            delegateMap.put(eventHandler.gameType().getType(), eventHandler);
        }
    }

    /**
     * 消息定时器，执行补偿任务
     */
    @Async
    @Scheduled(fixedRate = 3000L, zone = "Asia/Shanghai")
    public void scheduleEvent() {
        // Returns before the batch flag is taken, so an empty handler map never blocks a later
        // tick.
        if (MapUtils.isEmpty(delegateMap)) {
            return;
        }
        // Only one batch runs at a time; a tick that fires while a batch is still being handled
        // is skipped.
        if (!eventBatchRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            // Each tick handles at most 100 waiting events.
            List<EventModel> eventModels = eventService.batchQueryWaitingEvent(100);
            if (CollectionUtils.isEmpty(eventModels)) {
                return;
            }
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (EventModel eventModel : eventModels) {
                // Every event runs on the shared pool; handler exceptions are caught inside the
                // task, but if deleteEvent or updateVersion throws, join throws and the finally
                // block still clears the flag.
                futures.add(CompletableFuture.runAsync(() -> {
                    String type = eventModel.getType();
                    // Events of a type with no handler are deleted, not retried.
                    if (!delegateMap.containsKey(type)) {
                        eventService.deleteEvent(eventModel.getId());
                        return;
                    }
                    try {
                        delegateMap.get(type).handleEvent(eventModel.getUuid());
                    } catch (Exception e) {
                        log.error("error occurs while hand", e);
                        // On a handler failure the event is not deleted; its id and the version
                        // read at query time go to updateVersion.
                        Long id = eventModel.getId();
                        int version = eventModel.getVersion();
                        eventService.updateVersion(id, version);
                    }
                }, ThreadPoolUtils.getThreadPool()));
            }
            // Waiting here keeps the batch flag set until the batch ends, so the next tick does
            // not start on events still being handled.
            CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // 等待所有异步任务完成
            allOf.join();
            // Reached only when join returned normally.
            log.info("current event batch finished with size = {}", eventModels.size());
        } finally {
            // Clearing in finally keeps an exception from leaving the flag stuck at true, which
            // would stop all later batches.
            eventBatchRunning.set(false);
        }
    }

    @Async
    @Scheduled(fixedRate = 1000L * 60 * 10, zone = "Asia/Shanghai")
    public void scheduleRank() {
        try {
            // Users in this set are read in pages but left out of the ranking.
            Set<Long> excludeRankUserIds = sysConfigService.queryExcludeRankUserIds();

            // Keyset paging: the first page starts from offset 0 and each later page starts from
            // the id of the last row of the previous page.
            long offset = 0;
            List<UserRankModel> allAccounts = new ArrayList<>();
            int realQuerySize;
            do {
                List<UserRankModel> accountModels = accountService.queryAccountsInlimit(rankQueryLimit, offset);
                if (CollectionUtils.isEmpty(accountModels)) {
                    break;
                }
                // Size is taken before filtering, so exclusions cannot end paging early; with
                // limit 1000, a page of 1000 rows with 5 excluded keeps 995 and paging continues.
                realQuerySize = accountModels.size();
                offset = accountModels.get(accountModels.size() - 1).getId();
                accountModels = accountModels.stream().filter(account -> !excludeRankUserIds.contains(account.getUserId()))
                        .collect(Collectors.toList());
                allAccounts.addAll(accountModels);
            } while (realQuerySize >= rankQueryLimit);

            // Cash is compared as a number (whole or decimal), highest first; any non-numeric cash
            // value throws and the whole refresh is skipped by the outer catch.
            allAccounts.sort((o1, o2) -> MoneyUtils.compareTo(o2.getCash(), o1.getCash()));
            // User id to zero-based rank position in the sorted list: the richest user maps to 0
            // and the next to 1; if a user id repeats, its later position wins.
            Map<Long, Integer> indexMap = new HashMap<>();

            for (int i = 0; i < allAccounts.size(); i++) {
                UserRankModel accountModel = allAccounts.get(i);
                indexMap.put(accountModel.getUserId(), i);
            }
            // The sorted list and the position map are handed over together, so both describe the
            // same order.
            accountService.restCurrentRankCache(allAccounts, indexMap);
        } catch (Exception e) {
            // Any failure during paging, sorting or the cache reset is logged, and this run does
            // not call restCurrentRankCache.
            log.error("error occurs while scheduling rank info: ", e);
        }
    }

    @Async
    @Scheduled(fixedRate = 1000L * 60 * 10, zone = "Asia/Shanghai")
    public void refreshUserWinCountRank() {
        // Weekly runs before monthly with no catch between them, so an exception in the weekly
        // refresh skips the monthly one for this run.
        userService.refreshTopWinUsersOfThisWeek();
        userService.refreshTopWinUsersOfThisMonth();
    }

    /**
     * Deletes the chat messages of finished games older than a configured span, page by page, and
     * marks each game as deleted.
     */
    public void deleteGameMessages() {
        try {
            // Default span is two days: 1000 × 60 × 60 × 24 × 2 = 172,800,000 ms.
            long expiredTime = sysConfigService.getLongValue("UNDELETED_FINISHED_GAME_MESSAGE_TIME_SPAN", 1000L * 60 * 60 * 24 * 2);
            int queryLimit = sysConfigService.getIntValue("UNDELETED_FINISHED_GAME_MESSAGE_BATCH_SIZE", 100);
            // The cutoff is computed once, so every page in this run uses the same time point.
            long timePoint = System.currentTimeMillis() - expiredTime;
            List<GameModel> undeletedGames;
            do {
                undeletedGames = gameService.queryExpiredFinishedGames(timePoint, queryLimit);
                if (CollectionUtils.isEmpty(undeletedGames)) {
                    log.info("no un-deleted over time finished game message were found");
                    return;
                }
                for (GameModel undeletedGame : undeletedGames) {
                    String uuid = undeletedGame.getUuid();
                    Long chatId = undeletedGame.getChatId();
                    Integer messageId = undeletedGame.getMessageId();
                    // Games with no stored chat or message id are marked deleted without a
                    // Telegram call.
                    if (chatId != null && messageId != null) {
                        try {
                            // deleteMessage already turns Telegram API errors into false, so this
                            // catch only sees other runtime failures.
                            deleteMessage(chatId, messageId);
                        } catch (Exception e) {
                            log.warn("cant not delete message of chatId = {}, messageId = {}, error message is {}", chatId, messageId, e.getMessage());
                        } finally {
                            // Marking in finally means a game whose message cannot be removed is
                            // still marked, so the next page query can move on.
                            gameService.markDeleted(uuid);
                        }
                    } else {
                        gameService.markDeleted(uuid);
                    }
                }
            } while (undeletedGames.size() >= queryLimit);
            log.info("finished delete all over time finished game message");
        } catch (Exception e) {
            log.error("error occurs while scheduling handleNotFinishedGame info: ", e);
        }
    }


    @Async
    @Scheduled(cron = "0 0 8 * * ?", zone = "Asia/Shanghai")
    public void restBotAccount() {
        // Runs daily at 08:00 in the Asia/Shanghai zone, at the same time as
        // handleNotFinishedGame.
        accountService.resetAllBotAccounts();
    }

    @Async
    @Scheduled(cron = "0 0 8 * * ?", zone = "Asia/Shanghai")
    public void handleNotFinishedGame() {
        if (!gameService.isAppOn()) {
            return;
        }
        try {
            // Default span is five minutes: 1000 × 60 × 5 = 300,000 ms.
            long expiredTime = sysConfigService.getLongValue("EXPIRED_NOT_FINISHED_GAME_TIME_SPAN", 1000L * 60 * 5);
            long timePoint = System.currentTimeMillis() - expiredTime;
            List<GameModel> expiredGames = gameService.queryExpiredNotFinishedGames(timePoint);
            if (CollectionUtils.isEmpty(expiredGames)) {
                log.info("no un-finished game were found");
                return;
            }
            for (GameModel expiredGame : expiredGames) {
                String uuid = expiredGame.getUuid();
                try {
                    // Each expired game gets its own transactional call, so a failure in one game
                    // is logged below and the loop goes on to the next.
                    transactionService.transactionalCall(() -> {
                        List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
                        // A game with no bet rows is just ended.
                        if (CollectionUtils.isEmpty(ycGameExtModels)) {
                            gameService.endGame(uuid);
                            return;
                        }
                        for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
                            Long betUserId = ycGameExtModel.getUserId();
                            // Negative user ids get a REVERT result with amount "0" and no deposit
                            // change.
                            if (betUserId < 0) {
                                ycGameService.endGame(betUserId, uuid, YcResultStatus.REVERT, "0");
                                continue;
                            }
                            String betCash = ycGameExtModel.getBetCash();
                            // Bets that canRevertMoneyIfGameNotFinished rejects are closed as LOSE
                            // with their full bet cash and no refund.
                            if (!ycGameExtModel.canRevertMoneyIfGameNotFinished()) {
                                ycGameService.endGame(betUserId, uuid, YcResultStatus.LOSE, betCash);
                                continue;
                            }
                            ycGameService.endGame(betUserId, uuid, YcResultStatus.REVERT, betCash);
                            AccountModel accountModel = accountService.queryAccount(betUserId);
                            // Only a positive bet changes the deposit; for example a deposit of
                            // "100" and a bet of "20" give a new deposit of "120".
                            if (MoneyUtils.isBigThan(betCash, "0")) {
                                String oldDeposit = accountModel.getDeposit();
                                String newDeposit = MoneyUtils.add(oldDeposit, betCash);
                                // The update takes the new and old deposit; a false result throws,
                                // which makes this game's transactional call fail.
                                if (!accountService.updateAccountDeposit(betUserId, newDeposit, oldDeposit)) {
                                    throw new RuntimeException("回退未结算游戏押注信息给用户失败");
                                }
                                // Sending is wrapped so a failed notice, which sendMsg reports by
                                // throwing, does not fail the refund.
                                try {
                                    Locale userLan = sysConfigService.getUserLan(betUserId, LocaleUtil.getDefault());
                                    sendMsg(String.format(I18nUtils.getMessage(LanCode.REVERT_UNFINISHED_GAME, userLan), MoneyUtils.formatMoney(betCash)),
                                            String.valueOf(betUserId));
                                } catch (Exception e) {
                                    log.warn("cant send message to reminds user: {}, error message is : {}", betUserId, e.getMessage());
                                }

                            }
                        }
                        // The game row is ended only after all of its bets are processed in the
                        // same call.
                        gameService.endGame(uuid);
                    });
                } catch (Exception e) {
                    log.error("handle expired game of uuid = {}" + uuid + " occurs error", e);
                }
            }
        } catch (Exception e) {
            log.error("error occurs while scheduling handleNotFinishedGame info: ", e);
        }
    }

    @Async
    @Scheduled(fixedRate = 1000L * 60 * 20, zone = "Asia/Shanghai")
    public void scheduleUserUpdate() {
        // Walks every cached caller; recent ones are synced to the database and stale ones are
        // evicted.
        List<GlobalUserInfo> globalUserInfos = globalUserCacheMap.listAllUserInfos();
        for (GlobalUserInfo globalUserInfo : globalUserInfos) {
            Long lastCallTime = globalUserInfo.getLastCallTime();
            long now = System.currentTimeMillis();
            // Recent means a call within the last 10 minutes, 600,000 ms; older entries go to the
            // eviction branch.
            if (now - lastCallTime < 10L * 60 * 1000) {
                User user = globalUserInfo.getUser();
                if (user == null || user.getId() == null) {
                    continue;
                }

                UserModel userModel = userService.queryUser(user.getId());
                if (userModel == null) {
                    continue;
                }

                String userName = userModel.getUserName();
                String firstName = userModel.getFirstName();
                String lastName = userModel.getLastName();

                // Null Telegram fields become empty strings, so a missing name and an empty name
                // compare equal to a stored empty one.
                String newUserName = user.getUserName() == null ? "" : user.getUserName();
                String newFirstName = user.getFirstName() == null ? "" : user.getFirstName();
                String newLastName = user.getLastName() == null ? "" : user.getLastName();

                // Writes only when at least one new field is non-blank and at least one differs;
                // if all three new values are blank nothing is written, even when stored values
                // differ.
                if ((StringUtils.isNotBlank(newLastName) || StringUtils.isNotBlank(newFirstName) || StringUtils.isNotBlank(newUserName))
                        && (!StringUtils.equals(newLastName, lastName) || !StringUtils.equals(newFirstName, firstName)
                        || !StringUtils.equals(newUserName, userName))) {
                    userService.updateFirstAndLastNameAndUserName(user.getId(), newFirstName, newLastName, newUserName);
                }
            } else {
                // Entries with no user are skipped here, as above, so the run goes on.
                if (globalUserInfo.getUser() != null) {
                    globalUserCacheMap.removeUser(globalUserInfo.getUser().getId());
                }
            }
        }
    }


    @Async
    @Scheduled(fixedRate = 1000L * 60 * 60, zone = "Asia/Shanghai")
    public void scheduleExpiredRedPack() {
        if (!gameService.isAppOn()) {
            return;
        }
        try {
            // Default expiry is six hours: 1000 × 60 × 60 × 6 = 21,600,000 ms.
            long expiredTime = sysConfigService.expiredRedPackTimeSpan(1000L * 60 * 60 * 6);
            while (true) {
                long timePoint = System.currentTimeMillis() - expiredTime;
                // The query time point is recomputed each pass and the loop ends on an empty
                // result or on a pass in which no pack was zeroed, so red packs that are never
                // zeroed (failed update or transaction) end this run instead of repeating forever.
                List<RedPackModel> redPackModels = redPackService.queryExpiredRedPacks(timePoint, expiredRedPackQueryLimit);
                if (CollectionUtils.isEmpty(redPackModels)) {
                    return;
                }
                boolean progressed = false;
                for (RedPackModel redPackModel : redPackModels) {
                    String uuid = redPackModel.getUuid();
                    Long userId = redPackModel.getUserId();
                    String redPack = redPackModel.getRedPack();
                    // A negative balance is only reset to "0", with no refund; progressed records
                    // whether that reset succeeded.
                    if (StringUtils.startsWith(redPack, "-")) {
                        log.warn("there is minus red pack, please check this, uuid = {}", uuid);
                        progressed |= redPackService.updateRedPack(uuid, "0", redPack);
                        continue;
                    }
                    try {
                        // The deposit is read before the transaction and passed as the old value,
                        // so if the account changes in between the update returns false and the
                        // transaction call fails.
                        AccountModel accountModel = accountService.queryAccount(userId);
                        String deposit = accountModel.getDeposit();
                        transactionService.transactionalCall(() -> {
                            // The pack is zeroed before the refund, and both steps run in one
                            // transactional call.
                            if (!redPackService.updateRedPack(uuid, "0", redPack)) {
                                throw new RuntimeException("过期红包(" + uuid + ")清零失败");
                            }
                            // For example, deposit "100" with "30" left in the pack gives "130".
                            String newDeposit = MoneyUtils.add(deposit, redPack);
                            if (!accountService.updateAccountDeposit(userId, newDeposit, deposit)) {
                                throw new RuntimeException("过期红包(" + uuid + ")回退原主人储蓄账户失败");
                            }
                            // Packs owned by the bot user (-1) are refunded but no message is
                            // sent.
                            if (userId != -1) {
                                try {
                                    Locale userLan = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());
                                    sendMsg(String.format(I18nUtils.getMessage(LanCode.REVERT_RED_PACK, userLan), MoneyUtils.formatMoney(redPack)),
                                            String.valueOf(userId));
                                } catch (Exception e) {
                                    log.warn("cant send message to reminds user: {}, error message is : {}", userId, e.getMessage());
                                }

                            }
                        });
                        // Set only after the transactional call succeeds, so packs that failed do
                        // not keep the loop running.
                        progressed = true;
                        // Cache cleanup and message removal come after the refund; an exception
                        // here is logged below, but progressed is already true.
                        redPackCache.cleanUuid(uuid);
                        Long chatId = redPackModel.getChatId();
                        Integer messageId = redPackModel.getMessageId();
                        if (chatId != null && messageId != null) {
                            // Removes the group message whose chat and message ids autoRedPack
                            // stored for this pack.
                            deleteMessage(chatId, messageId);
                        }
                    } catch (Exception e) {
                        log.error("error occurs while return red pack to its owner's bank Account", e);
                    }
                }
                // A pass in which no pack was zeroed ends the run.
                if (!progressed) {
                    return;
                }
            }
        } catch (Exception e) {
            log.error("error occurs while scheduling rank info: ", e);
        }
    }

    /**
     * 每小时发放一次自动红包
     */
    @Async
    @Scheduled(cron = "0 0 * * * ?", zone = "Asia/Shanghai")
    public void amAutoRedPack() {
        if (!gameService.isAppOn()) {
            return;
        }
        // forceDefault is false, so per-group settings may replace the default amount and the
        // default count of 10.
        autoRedPack("5000000000000000", 10, false);
    }

    public void autoRedPack(String defaultMoney, int defaultNum, boolean forceDefault) {
        // Returns before any database write while no sender has been set.
        if (client == null) {
            return;
        }
        List<String> chatIds = sysConfigService.queryRedPackAutoGroupIds();
        // Each group is handled on its own; an exception is logged with the chat id and the next
        // group goes on.
        for (String chatId : chatIds) {
            SendMessage sendMessage = new SendMessage();
            try {
                String uuidStr = UuidUtils.generateUUID();

                // initUser is called with the fixed bot user for every group before a pack is
                // created under its id.
                userService.initUser(botUser);

                // forceDefault skips the per-group settings for both count and amount.
                int num = forceDefault ? defaultNum : sysConfigService.autoRedPackNum(chatId, defaultNum);
                String money = forceDefault ? defaultMoney : sysConfigService.autoRedPackMoney(chatId, defaultMoney);
                List<BigInteger> splitRedPackages;
                RedPackMode mode;
                if (sysConfigService.isAutoRedPackEvenMode(chatId)) {
                    // The amount string must be an integer for BigInteger; otherwise it throws and
                    // this group is skipped by the catch below.
                    splitRedPackages = MoneyUtils.evenPartition(new BigInteger(money), num);
                    mode = RedPackMode.EVEN;
                } else {
                    splitRedPackages = MoneyUtils.randomPartition(new BigInteger(money), num);
                    mode = RedPackMode.RANDOM;
                }

                Locale groupLan = sysConfigService.getGroupLan(chatId, LocaleUtil.getDefault());
                // The pack record is written before the split is checked; an empty split skips
                // caching and sending for this group.
                redPackService.createPack(botUser.getId(), money, num, uuidStr, mode, groupLan);

                if (CollectionUtils.isEmpty(splitRedPackages)) {
                    continue;
                }
                // The split amounts are cached under the same uuid that the grab button carries.
                redPackCache.generateRedPack(uuidStr, splitRedPackages);
                // 返回信息
                String firstName = StringUtils.defaultString(botUser.getFirstName(), "");
                String lastName = StringUtils.defaultString(botUser.getLastName(), "");
                // 	主人 用户名 有amount金额红包，已经领取list[length]/num个
                String redPackMsg = String.format(I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_TEMPLATE, groupLan), firstName, lastName, mode.getI18Name(groupLan),
                        MoneyUtils.formatMoney(money), MoneyUtils.formatMoney(money)
                        , num, num, "",
                        adService.queryAdStringByType("/hb", groupLan));

                sendMessage.setText(redPackMsg);
                // 组装红包消息按钮
                InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
                List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
                // The pair built by ButtonMsg.RED_PACK from the label and the pack uuid becomes
                // the button's text and callback data through createButtonRow.
                rowsInline.add(createButtonRow(ButtonMsg.RED_PACK.generatePair(ButtonMsg.RED_PACK.getName() + " " + I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_GRAB, groupLan),
                        uuidStr)));
                inlineKeyboardMarkup.setKeyboard(rowsInline);
                sendMessage.setReplyMarkup(inlineKeyboardMarkup);
                sendMessage.setChatId(chatId);
                sendMessage.setParseMode("HTML");
                sendMessage.setDisableWebPagePreview(disableWebPreview);
                // The returned message id is stored with the chat id so that
                // scheduleExpiredRedPack can delete the message later.
                Message message = client.execute(sendMessage);
                Integer messageId = message.getMessageId();
                redPackService.updateRedPackMessageId(uuidStr, Long.valueOf(chatId), messageId);
            } catch (Exception e) {
                log.error("error occurs while auto red pack to {}", chatId, e);
            }
        }
    }


    /**
     * 每小时计算一次用户随机抽取
     */
    @Async
    @Scheduled(fixedRate = 3600000L, zone = "Asia/Shanghai")
    public void scheduleRandomLotteryForUsersChat() {
        if (!gameService.isAppOn()) {
            return;
        }
        // Groups with tracked chat counts; those not set up for automatic red packs have their
        // tracked data cleared.
        List<Long> groupIds = ChatCountContainer.listAllGroupIds();
        Set<Long> uniqueUserIds = new HashSet<>();
        // Passed as the count to RandomJudger.randomGetMulti for every group.
        int minLotteryCount = 3;
        for (Long groupId : groupIds) {
            if (!sysConfigService.isAutoRedPackGroupId(groupId)) {
                ChatCountContainer.clearGroupId(groupId);
                continue;
            }

            if (ChatCountContainer.isGroupTimeToQueryUsers(groupId)) {
                // The continue statements inside this try still run the finally block, so a group
                // with no talkers or no winners is rescheduled as well.
                try {
                    List<Long> userIds = ChatCountContainer.queryTopTalkUsers(groupId);
                    if (CollectionUtils.isEmpty(userIds)) {
                        continue;
                    }
                    List<Long> luckyUserIds = RandomJudger.randomGetMulti(userIds, minLotteryCount);
                    if (CollectionUtils.isEmpty(luckyUserIds)) {
                        continue;
                    }
                    for (Long luckyUserId : luckyUserIds) {
                        // The set spans all groups in this run, so a user drawn in two groups is
                        // marked only in the group processed first.
                        if (uniqueUserIds.add(luckyUserId)) {
                            ChatCountContainer.setHitUserMark(groupId, luckyUserId);
                        }
                    }
                } finally {
                    // next query for this group after three hours plus up to one random hour
                    ChatCountContainer.resetNextValidTime(groupId, 1000L * 60 * 60 * 3 + TimeUtils.randomTimeIn(1000L * 60 * 60));
                }
            }


        }
    }


    /**
     * Builds one keyboard row with one button per pair, in the order given: the left value is the
     * label and the right value is the callback data.
     */
    protected List<InlineKeyboardButton> createButtonRow(Pair<String, String>... buttonTexts) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (Pair<String, String> pair : buttonTexts) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(pair.getLeft());
            button.setCallbackData(pair.getRight());
            rowInline.add(button);
        }
        return rowInline;
    }


    /**
     * Telegram API errors are logged and returned as false instead of being thrown; other
     * exceptions still reach the caller.
     */
    private boolean deleteMessage(long chatId, int messageId) {
        DeleteMessage deleteMessage = new DeleteMessage();
        deleteMessage.setChatId(String.valueOf(chatId));
        deleteMessage.setMessageId(messageId);
        boolean success;
        try {
            success = client.execute(deleteMessage);
            log.info("消息已删除，ChatId = {}, Message ID: {}", chatId, messageId);
        } catch (TelegramApiException e) {
            success = false;
            log.error("delete message occurs error: ", e);
        }
        return success;
    }


    /**
     * Sends plain text with no parse mode; any failure is logged and rethrown as a
     * RuntimeException, and both callers in this class catch it.
     */
    public void sendMsg(String text, String chatId) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        try {
            client.execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * The only place the sender is set; jobs that send or delete messages depend on it.
     */
    public void setClient(final DefaultAbsSender client) {
        this.client = client;
    }

    /**
     * The global dice game of the web API: each round takes bets for a minute; once its open time has
     * passed, betting closes, three dice are drawn, every bet of the round is settled on them and the
     * next round opens.
     */
    @Scheduled(fixedRate = 1000L * 10, zone = "Asia/Shanghai")
    public void scheduleGlobalDice() {
        // Read once, so the open-time checks and the next round's open time all use the same
        // instant.
        long now = System.currentTimeMillis();
        List<DiceGlobalResultEntity> rounds = diceService.queryUnFinishedResults();
        for (DiceGlobalResultEntity round : rounds) {
            // Rounds whose open time is still in the future keep taking bets.
            if (round.getOpenTime() > now) {
                continue;
            }
            try {
                // The round is closed before drawing, and the finish call records the three drawn
                // values for it.
                diceService.toGlobalResultClose(round.getId());
                // Three independent draws from RandomJudger.randNum(6).
                List<Integer> dice = List.of(RandomJudger.randNum(6), RandomJudger.randNum(6), RandomJudger.randNum(6));
                diceService.toGlobalResultFinish(round.getId(), dice);
                for (DiceGlobalEntity game : diceService.queryGlobalGames(round.getNumber())) {
                    try {
                        // Each bet is settled in its own transactional call, so one failed bet
                        // does not stop the others in the round.
                        transactionService.transactionalCall(() -> diceService.endGlobalGame(round.getNumber(), game.getUserId(), dice));
                    } catch (Exception e) {
                        log.error("global dice round {} bet of user {} not settled", round.getNumber(), game.getUserId(), e);
                    }
                }
            } catch (Exception e) {
                // If closing or finishing throws, none of this round's bets are settled in this
                // run.
                log.error("global dice round {} not drawn", round.getNumber(), e);
            }
        }
        // Opens a round one minute ahead when no unfinished round still has a future open time;
        // for example, a round due at now − 5 s is drawn and a new one opens at now + 60,000 ms.
        // This also covers the case of no unfinished rounds at all.
        if (rounds.stream().noneMatch(round -> round.getOpenTime() > now)) {
            diceService.createGlobalResult(now + 1000L * 60);
        }
    }
}
