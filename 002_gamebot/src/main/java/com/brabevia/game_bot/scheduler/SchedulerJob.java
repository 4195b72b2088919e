/*
 * Runs the bot's periodic upkeep: dispatching queued events to handlers by type, rebuilding the
 * cash ranking, refreshing win-count ranks, deleting old finished-game messages, refunding bets of
 * stale unfinished games, syncing changed user names from the cache, returning expired red packs
 * to their owners and posting automatic red packs to configured groups. Only scheduleUserUpdate
 * carries a schedule annotation here, so the other public methods must be invoked by other code.
 * afterPropertiesSet fills delegateMap, which scheduleEvent needs. The Telegram client must be set
 * through setClient before any path sends or deletes messages, and only autoRedPack checks for it.
 * Amounts are passed around as numeric strings.
 */
package com.brabevia.game_bot.scheduler;

import com.brabevia.game_bot.cache.GlobalUserCacheMap;
import com.brabevia.game_bot.cache.GlobalUserInfo;
import com.brabevia.game_bot.cache.RedPackCache;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.EventModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.RedPackModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.EventHandler;
import com.brabevia.game_bot.service.EventService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.ThreadPoolUtils;
import com.brabevia.game_bot.utils.UuidUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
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

@Component
public class SchedulerJob implements InitializingBean{

  private static final Logger log = LoggerFactory.getLogger(SchedulerJob.class);
  
  /**
   * Used as each auto red pack message's disable-web-page-preview flag. The placeholder has no
   * default, so the property must be configured for the bean to start.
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
   * Page size for the keyset pages in scheduleRank; defaults to 1000.
   */
  @Value("${rank_query_limit:1000}")
  private Integer rankQueryLimit;
  
  /**
   * Batch size for each query round in scheduleExpiredRedPack; defaults to 1000.
   */
  @Value("${expired_red_pack_query_limit:1000}")
  private Integer expiredRedPackQueryLimit;

  @Autowired
  private SysConfigService sysConfigService;
  
  /**
   * Set through setClient and null until then.
   */
  private DefaultAbsSender client;
  
  @Autowired
  private List<EventHandler> eventHandlers;
  
  @Autowired
  private EventService eventService;
  
  @Autowired
  private GlobalUserCacheMap globalUserCacheMap;
  
  /**
   * Maps an event type string to its handler and is filled once in afterPropertiesSet. If two
   * handlers report the same type, only the later one in the list is kept.
   */
  private Map<String, EventHandler> delegateMap = new HashMap<>();
  
  /**
   * Fixed sender identity for automatic red packs. scheduleExpiredRedPack checks for the id -1 to
   * skip the refund notice, and handleNotFinishedGame treats any negative id as a bot.
   */
  private User botUser = new User() {
    {
      setId(-1L);
      setFirstName("Demo乐园");
      setLastName("红包机器人");
      setUserName("game_bot");
    }
  };
  
  @Override
  public void afterPropertiesSet() throws Exception {
    for(EventHandler eventHandler : eventHandlers) {
      delegateMap.put(eventHandler.gameType().getType(), eventHandler);
    }
  }
  
  /**
   * Takes up to 100 waiting events, handles them in parallel on the shared pool and blocks until
   * all finish. An event whose type has no handler is deleted. A handler failure is logged and the
   * event's id and read version go to updateVersion instead of being rethrown, so one bad event
   * does not fail the batch.
   */
  public void scheduleEvent() {
    if (MapUtils.isEmpty(delegateMap)) {
      return;
    }
    List<EventModel> eventModels = eventService.batchQueryWaitingEvent(100);
    if (CollectionUtils.isEmpty(eventModels)) {
      return;
    }
    List<CompletableFuture<Void>> futures = new ArrayList<>();
    for (EventModel eventModel : eventModels) {
      futures.add(CompletableFuture.runAsync(() -> {
        String type = eventModel.getType();
        if (! delegateMap.containsKey(type)) {
          eventService.deleteEvent(eventModel.getId());
          return;
        }
        try {
          delegateMap.get(type).handleEvent(eventModel.getUuid());
        } catch (Exception e) {
          log.error("error occurs while hand", e);
          Long id = eventModel.getId();
          int version = eventModel.getVersion();
          eventService.updateVersion(id, version);
        }
      }, ThreadPoolUtils.getThreadPool()));
    }

    CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    allOf.join();
    log.info("current event batch finished with size = {}", eventModels.size());
  }
  
  /**
   * Pages through all accounts by id and drops users on the excluded-rank list. It then sorts the
   * rest by cash, largest first, and hands the list with a userId-to-position map to the rank
   * cache. An exception before that last call only logs, and the cache is not reset in this run.
   */
  public void scheduleRank() {
    try {
      Set<Long> excludeRankUserIds = sysConfigService.queryExcludeRankUserIds();
      long offset = 0L;
      List<UserRankModel> allAccounts = new ArrayList<>();
      int realQuerySize;
      do {
        List<UserRankModel> accountModels = accountService.queryAccountsInlimit(rankQueryLimit, offset);
        if (CollectionUtils.isEmpty(accountModels)) {
          break;
        }
        realQuerySize = accountModels.size();
        // The next page's offset is the last row's id, taken before filtering so that excluded
        // rows still move the cursor on.
        offset = accountModels.get(accountModels.size() - 1).getId();
        accountModels = accountModels.stream().filter(account -> {
          return ! excludeRankUserIds.contains(account.getUserId());
        }).collect(Collectors.toList());
        allAccounts.addAll(accountModels);
      } while (realQuerySize >= rankQueryLimit);
      allAccounts.sort(new Comparator<UserRankModel>() {
        @Override
        public int compare(UserRankModel o1, UserRankModel o2) {
          String cash1 = o1.getCash();
          String cash2 = o2.getCash();
          // The arguments are swapped so the sort is descending. Cash must parse as an integer
          // string, or BigInteger throws and the whole run is abandoned.
          return new BigInteger(cash2).compareTo(new BigInteger(cash1));
        }
      });
      Map<Long, Integer> indexMap = new HashMap<>();
      for (int i=0; i<allAccounts.size(); i++) {
        UserRankModel accountModel = allAccounts.get(i);
        // Positions are zero-based, so the richest kept user gets 0. A repeated userId keeps its
        // later index.
        indexMap.put(accountModel.getUserId(), i);
      }
      accountService.restCurrentRankCache(allAccounts, indexMap);
    } catch (Exception e) {
      log.error("error occurs while scheduling rank info: ", e);
    }
  }
  
  public void refreshUserWinCountRank() {
    userService.refreshTopWinUsers();
    userService.refreshTopWinUsersOfThisWeek();
  }

  /**
   * Deletes the Telegram messages of games that finished before a configurable span (default 24
   * hours), in batches of a configurable size (default 100). Each game is marked deleted even when
   * the delete call fails, and the loop repeats while a batch comes back full.
   */
  public void deleteGameMessages() {
    try {
      // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int, so the int product is exact
      // before it is widened.
      long expiredTime = sysConfigService.getLongValue("UNDELETED_FINISHED_GAME_MESSAGE_TIME_SPAN", 1000 * 60 * 60 * 24);
      int queryLimit = sysConfigService.getIntValue("UNDELETED_FINISHED_GAME_MESSAGE_BATCH_SIZE", 100);
      long timePoint = System.currentTimeMillis() - expiredTime;
      List<GameModel> undeletedGames;
      do {
        undeletedGames = gameService.queryExpiredFinishedGames(timePoint, queryLimit);
        if (CollectionUtils.isEmpty(undeletedGames)) {
          log.info("no un-deleted over time finished game message were found");
          // An empty batch returns at once, so the closing success log prints only when the last
          // batch was non-empty but short.
          return;
        }
        for (GameModel undeletedGame : undeletedGames) {
          String uuid = undeletedGame.getUuid();
          Long chatId = undeletedGame.getChatId();
          Integer messageId = undeletedGame.getMessageId();
          // Without both ids there is no message to delete, so the game is only marked.
          if (chatId == null || messageId == null) {
            gameService.markDeleted(uuid);
          } else {
            try {
              deleteMessage(chatId, messageId);
            } catch (Exception e) {
              log.warn("cant not delete message of chatId = {}, messageId = {}, error message is {}", chatId, messageId, e.getMessage());
            } finally {
              // This sits in finally so the game is marked even if deleteMessage throws;
              // deleteMessage already turns Telegram API errors into false.
              gameService.markDeleted(uuid);
            }
          }
        }
      } while (undeletedGames.size() >= queryLimit);
      log.info("finished delete all over time finished game message");
    } catch (Exception e) {
      log.error("error occurs while scheduling handleNotFinishedGame info: ", e);
    }
  }

  /**
   * Reverts every game still unfinished after a configurable span (default 6 hours), one
   * transactional call per game. Each bet record is ended as REVERT, a positive stake is added
   * back to the bettor's deposit and the bettor is notified, then the game is ended. Bets with
   * negative user ids are ended with amount 0 and get no credit. A failure for one game is logged
   * and the loop moves on to the next.
   */
  public void handleNotFinishedGame() {
    try {
      // 1000 × 60 × 60 × 6 = 21,600,000 ms.
      long expiredTime = sysConfigService.getLongValue("EXPIRED_NOT_FINISHED_GAME_TIME_SPAN", 1000 * 60 * 60 * 6);
      long timePoint = System.currentTimeMillis() - expiredTime;
      List<GameModel> expiredGames = gameService.queryExpiredNotFinishedGames(timePoint);
      if (CollectionUtils.isEmpty(expiredGames)) {
        log.info("no un-finished game were found");
        return;
      }
      for (GameModel expiredGame : expiredGames) {
        String uuid = expiredGame.getUuid();
        try {
          transactionService.transactionalCall(() -> {
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
            if (CollectionUtils.isEmpty(ycGameExtModels)) {
              gameService.endGame(uuid);
              return;
            }
            for (YcGameExtModel ycGameExtModel : ycGameExtModels) {
              Long betUserId = ycGameExtModel.getUserId();
              if (betUserId < 0) {
                // 忽略机器人用户
                ycGameService.endGame(betUserId, uuid, YcResultStatus.REVERT, "0");
                continue;
              }
              String betCash = ycGameExtModel.getBetCash();
              ycGameService.endGame(betUserId, uuid, YcResultStatus.REVERT, betCash);
              AccountModel accountModel = accountService.queryAccount(betUserId);
              if (MoneyUtils.isBigThan(betCash, "0")) {
                String oldDeposit = accountModel.getDeposit();
                String newDeposit = MoneyUtils.add(oldDeposit, betCash);
                // The old deposit read above is passed as the expected value. A false result
                // throws out of the transactional call, so gameService.endGame below is not
                // reached for this game.
                if (!accountService.updateAccountDeposit(betUserId, newDeposit, oldDeposit)) {
                  throw new RuntimeException("回退未结算游戏押注信息给用户失败");
                }
                // A failed notice is caught here so it never throws out of the transactional call;
                // only a failed deposit update aborts.
                try {
                  sendMsg(String.format("您之前参与的游戏存在未结算的场次，现已退回 $%s 至您的存款，可通过私聊 /qk 命令提取", MoneyUtils.formatMoney(betCash)), String.valueOf(betUserId));
                } catch (Exception e) {
                  log.warn("cant send message to reminds user: {}, error message is : {}", betUserId, e.getMessage());
                }
              }
            }
            // Reached only after every bet record of the game has been handled.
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
  @Scheduled(fixedRate = 1200000) // 60 * 20 * 1000
  public void scheduleUserUpdate() {
    List<GlobalUserInfo> globalUserInfos = globalUserCacheMap.listAllUserInfos();
    for (GlobalUserInfo globalUserInfo : globalUserInfos) {
      Long lastCallTime = globalUserInfo.getLastCallTime();
      long now = System.currentTimeMillis();
      // 10 minutes is 600,000 ms: a user last seen 9 minutes ago is synced and one seen 11 minutes
      // ago is removed. lastCallTime is unboxed here, so it must not be null.
      if (now - lastCallTime < 1000 * 60 * 10) {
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
        
        String newUserName = user.getUserName() == null ? "" : user.getUserName();
        String newFirstName = user.getFirstName() == null ? "" : user.getFirstName();
        String newLastName = user.getLastName() == null ? "" : user.getLastName();
        
        // Null cached names become "", so a stored null differs from them. Example: cached ('bob',
        // 'B', null) becomes ('bob', 'B', ''), and against a stored ('bob', 'B', null) the last
        // names differ, so an update runs.
        if ((StringUtils.isNotBlank(newLastName) || StringUtils.isNotBlank(newFirstName) || StringUtils.isNotBlank(newUserName)) 
            && !(StringUtils.equals(newLastName, lastName) && StringUtils.equals(newFirstName, firstName) && StringUtils.equals(newUserName, userName))) {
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

  /**
   * Returns the unspent amount of each red pack older than a configurable span (default 6 hours)
   * to its owner's deposit. Each pack is zeroed and credited in one transactional call, then its
   * cache entry is cleared and its message deleted. A pack with a negative amount is only zeroed
   * and gets no credit. Failures are logged per pack.
   */
  public void scheduleExpiredRedPack() {
    try {
      long expiredTime = sysConfigService.expiredRedPackTimeSpan(1000L * 60 * 60 * 6);
      // Repeats until a query returns nothing or a round zeroes no pack at all. Every handled pack
      // is zeroed, so it drops out of the next query; packs that keep failing wait for the next run.
      while (true) {
        // The cutoff is recomputed each round, so packs that expire while the loop runs are picked
        // up too.
        long timePoint = System.currentTimeMillis() - expiredTime;
        List<RedPackModel> redPackModels = redPackService.queryExpiredRedPacks(timePoint, expiredRedPackQueryLimit);
        if (CollectionUtils.isEmpty(redPackModels)) {
          return;
        }
        boolean progressed = false;
        for (RedPackModel redPackModel : redPackModels) {
          String uuid = redPackModel.getUuid();
          Long userId = redPackModel.getUserId();
          String redPack = redPackModel.getRedPack();
          
          if (StringUtils.startsWith(redPack, "-")) {
            log.warn("there is minus red pack, please check this, uuid = {}", uuid);
            // A successful zeroing of a negative pack counts as progress; the |= keeps the flag
            // true once any pack in the round succeeds.
            progressed |= redPackService.updateRedPack(uuid, "0", redPack);
            continue;
          }
          
          try {
            // The deposit is read outside the transactional call and used below as the expected
            // old value. If it changes in between, updateAccountDeposit returns false and the call
            // throws.
            AccountModel accountModel = accountService.queryAccount(userId);
            String deposit = accountModel.getDeposit();
            transactionService.transactionalCall(() -> {
              // A false result throws before the deposit is touched.
              boolean setZeroSuccess = redPackService.updateRedPack(uuid, "0", redPack);
              if (! setZeroSuccess) {
                throw new RuntimeException("过期红包(" + uuid + ")清零失败");
              }
              String newDeposit = MoneyUtils.add(deposit, redPack);
              boolean updateNewDeposit = accountService.updateAccountDeposit(userId, newDeposit, deposit);
              if (! updateNewDeposit) {
                throw new RuntimeException("过期红包(" + uuid + ")回退原主人储蓄账户失败");
              }
              // -1 is botUser's id, so its packs are credited but no notice is sent.
              if (userId != -1) {
                try {
                  sendMsg(String.format("您之前派发的红包未抢完，现已退回 $%s 至您的存款，可通过私聊 /qk 命令提取", MoneyUtils.formatMoney(redPack)), String.valueOf(userId));
                } catch (Exception e) {
                  log.warn("cant send message to reminds user: {}, error message is : {}", userId, e.getMessage());
                }
              }
            });
            
            progressed = true;
            // Reached only when the transactional call returned without throwing, which also holds
            // for the message deletion below.
            redPackCache.cleanUuid(uuid);
            
            Long chatId = redPackModel.getChatId();
            Integer messageId = redPackModel.getMessageId();
            if (!(chatId == null || messageId == null)) {
              deleteMessage(chatId, messageId);
            }
          } catch (Exception e) {
            log.error("error occurs while return red pack to its owner's bank Account", e);
          }
        }
        if (!progressed) {
          return;
        }
      }
    } catch (Exception e) {
      log.error("error occurs while scheduling rank info: ", e);
    }
  }
  
  /**
   * Delegates entirely to autoRedPack.
   */
  public void amAutoRedPack() {
    autoRedPack();
  }
  
  /**
   * For each configured group, this creates a red pack owned by botUser (defaults: 10 shares of
   * 5000000000000000). It splits the amount randomly into the cache and posts an HTML message with
   * a claim button. It then stores the sent message's chat and message ids on the pack. Each group
   * has its own try, so one failure skips only that group.
   */
  public void autoRedPack() {
    if (client == null) {
      return;
    }

    int num = sysConfigService.autoRedPackNum(10);
    String money = sysConfigService.autoRedPackMoney("5000000000000000");
    List<String> chatIds = sysConfigService.queryRedPackAutoGroupIds();
    for (String chatId : chatIds) {
      SendMessage sendMessage = new SendMessage();

      try {
        String uuidStr = UuidUtils.generateUUID();
        userService.initUser(botUser);
        redPackService.createPack(botUser.getId(), money, num, uuidStr);

        // The same money and num stored with the pack are split here, and the num pieces go to the
        // cache under the pack's uuid.
        List<BigInteger> splitRedPackages = MoneyUtils.randomPartition(new BigInteger(money), num);
        redPackCache.generateRedPack(uuidStr, splitRedPackages);

        String firstName = StringUtils.defaultString(botUser.getFirstName(), "");
        String lastName = StringUtils.defaultString(botUser.getLastName(), "");
        // The total and the remaining amount both show the full sum, and both counts show num,
        // since no share has been claimed yet. The empty argument fills the line before the ad
        // text.
        String redPackMsg = String.format("%s %s\n发了个 #红包\n红包金额：$%s\n剩余金额：$%s\n红包个数：%s\n红包剩余个数：%s\n%s\n[推送] %s",
            firstName,
            lastName,
            MoneyUtils.formatMoney(money),
            MoneyUtils.formatMoney(money),
            num,
            num,
            "",
            adService.queryAdStringByType("/hb"));
        sendMessage.setText(redPackMsg);

        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // One button whose label and callback data come from the pair that ButtonMsg.RED_PACK
        // builds for the pack's uuid.
        rowsInline.add(createButtonRow(ButtonMsg.RED_PACK.generatePair(uuidStr)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        sendMessage.setReplyMarkup(inlineKeyboardMarkup);
        sendMessage.setChatId(chatId);
        sendMessage.setParseMode("HTML");
        sendMessage.setDisableWebPagePreview(disableWebPreview);

        // The send is synchronous. The returned message id is stored on the pack, and
        // scheduleExpiredRedPack later deletes that message.
        Message message = (Message) client.execute((BotApiMethod) sendMessage);
        Integer messageId = message.getMessageId();

        redPackService.updateRedPackMessageId(uuidStr, Long.valueOf(chatId), messageId);
      } catch (Exception e) {
        log.error("error occurs while auto red pack to {}", chatId, e);
      }
    }
  }

  /**
   * Builds a single keyboard row with one button per pair: the left value is the label and the
   * right is the callback data. With no pairs the row is empty.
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
   * Returns what Telegram reports for the delete. TelegramApiException is logged and gives false;
   * other exceptions propagate.
   */
  private boolean deleteMessage(long chatId, int messageId) {
    DeleteMessage deleteMessage = new DeleteMessage();
    deleteMessage.setChatId(String.valueOf(chatId));
    deleteMessage.setMessageId(messageId);
    boolean success;
    try {
      success = (Boolean) client.execute((BotApiMethod) deleteMessage);
      log.info("消息已删除，ChatId = {}, Message ID: {}", chatId, messageId);
    } catch (TelegramApiException e) {
      log.error("delete message occurs error: ", e);
      success = false;
    }
    return success;
  }
  
  /**
   * Sends plain text to the given chat. Any failure is logged and rethrown as a RuntimeException,
   * which the callers here catch so they can go on.
   */
  public void sendMsg(String text, String chatId) {
    SendMessage response = new SendMessage();
    response.setChatId(chatId);
    response.setText(text);
    try {
      client.execute((BotApiMethod) response);
    } catch (Exception ex) {
      log.error("send message occurs error: ", ex);
      throw new RuntimeException(ex);
    }
  }

  public void setClient(DefaultAbsSender client) {
    this.client = client;
  }

}
