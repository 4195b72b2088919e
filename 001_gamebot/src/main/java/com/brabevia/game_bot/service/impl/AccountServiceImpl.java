/*
 * Backs the account service with mapper calls for player accounts, per-chat bot accounts and
 * money-transfer records, turning each database row into a model object. Single-account reads can
 * go through a Guava cache that reloads from queryAccount once an entry is a minute old.
 * Bot-account setup is remembered per chat and type, so the database is touched once per pair for
 * the life of this bean. The wealth ranking is not computed here: a caller installs a ranked list
 * and a user-to-position map through restCurrentRankCache, and the rank queries read those two
 * volatile fields afterwards. Update methods report success as whether the mapper changed at least
 * one row.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.dao.AccountMapper;
import com.brabevia.game_bot.dao.BotAccountMapper;
import com.brabevia.game_bot.dao.MoneyTransferMapper;
import com.brabevia.game_bot.dao.entity.AccountDO;
import com.brabevia.game_bot.dao.entity.BotAccountDO;
import com.brabevia.game_bot.dao.entity.MoneyTransferDO;
import com.brabevia.game_bot.dao.entity.RankAccountDO;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.models.MoneyTransferModel;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.Base64Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AccountServiceImpl implements AccountService {

    /**
     * Default bot display name; it is Base64-encoded before being written on insert or update of a
     * bot row, and decoded again when a bot row is read back.
     */
    @Value("${default.bot.display.name:😈最强庄家}")
    private String defaultBotName;
    /**
     * Title and icon are not read from the database: the bot-row conversion copies these
     * configured values onto each bot model it builds.
     */
    @Value("${default.bot.display.name.title:最强闲家}")
    private String defaultBotNameTitle;
    @Value("${default.bot.display.name.icon:\uD83E\uDD16}")
    private String defaultBotNameIcon;

    @Autowired
    private AccountMapper accountMapper;
    @Autowired
    private BotAccountMapper botAccountMapper;
    @Autowired
    private MoneyTransferMapper moneyTransferMapper;

    /**
     * Ranked users in position order, replaced as a whole by restCurrentRankCache; it is null
     * until the first replacement, which getCopiedUserRanks treats as empty.
     */
    private volatile List<UserRankModel> userRanks;
    /**
     * Maps a user id to its position in userRanks, as supplied by the same caller; lookups fall
     * back to -1 for users not in it.
     */
    private volatile Map<Long, Integer> indexMap;

    /**
     * 账户缓存
     */
    private LoadingCache<Long, AccountModel> accountCache = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(new CacheLoader<Long, AccountModel>() {
                @Override
                public AccountModel load(Long userId) {
                    // Loads straight from the database through queryAccount; at most 10000 users
                    // are held and each entry is reloaded one minute after it was written, so
                    // cached cash or deposit can lag a recent update by up to a minute.
                    return queryAccount(userId);
                }
            });

    /**
     * Records which (chat id, type) pairs have been set up; the stored value is always true, and
     * no method here removes entries, so resetAllBotAccounts does not make setup run again.
     */
    private Map<Pair<Long, String>, Boolean> botAccountExistenceMap = new ConcurrentHashMap<>();

    @Override
    public boolean initBotAccount(Long chatId, String type) {
        // computeIfAbsent runs the setup only while the pair is absent, and other callers for the
        // same key may wait for it; if setup throws, nothing is stored and the next call retries.
        // Later calls return true without touching the database.
        return botAccountExistenceMap.computeIfAbsent(Pair.of(chatId, type), key -> {
            BotAccountModel botAccountModel = queryBotAccount(chatId, type);
            if (botAccountModel == null) {
                // A missing row is inserted; an existing row goes through updateBotAccount, which
                // passes the encoded default name to the mapper.
                saveBotAccount(chatId, type);
            } else {
                updateBotAccount(chatId, type);
            }
            return true;
        });
    }

    @Override
    public void updateBotAccount(Long chatId, String type) {
        botAccountMapper.update(chatId, type, Base64Utils.encodeToBase64(defaultBotName));
    }

    @Override
    public AccountModel queryAccountWithCache(Long userId) {
        // Serves from accountCache, loading through queryAccount on a miss; Guava rejects a null
        // load result, so for a user with no account row this call throws rather than returning
        // null.
        return accountCache.getUnchecked(userId);
    }

    @Override
    public AccountModel queryAccount(Long userId) {
        AccountDO accountDO = accountMapper.queryAccount(userId);
        // Null when the mapper finds no row for the user.
        return convert(accountDO);
    }

    @Override
    public List<AccountModel> queryAccounts(List<Long> userIds) {
        List<AccountDO> accountDO = accountMapper.queryAccounts(userIds);
        // Null rows are dropped during conversion, and the result is never null, even for no
        // matches.
        return convert(accountDO);
    }

    @Override
    public void saveAccount(Long userId) {
        accountMapper.insert(userId);
    }

    @Override
    public boolean updateAccount(Long userId, String currentCash, String lastCash) {
        // The mapper receives both the new and the previous cash value; true means at least one
        // row changed, false means the update did not apply.
        return accountMapper.updateCash(userId, currentCash, lastCash) > 0;
    }

    @Override
    public boolean updateAccountCashAndFreeze(Long userId, String currentCash, String lastCash, String freeze) {
        // Same contract as updateAccount, with the frozen amount passed in the same call.
        return accountMapper.updateCashAndFreeze(userId, currentCash, lastCash, freeze) > 0;
    }

    @Override
    public void createTransferMoneyItem(Long userId, Long beTransferredUserId, String money, String realMoney, String type) {
        // Stamps the record with the current epoch milliseconds; money and realMoney are stored as
        // given.
        moneyTransferMapper.insert(userId, beTransferredUserId, money, realMoney, System.currentTimeMillis(), type);
    }

    @Override
    public boolean updateAccountDeposit(Long userId, String currentDeposit, String lastDeposit) {
        return accountMapper.updateDeposit(userId, currentDeposit, lastDeposit) > 0;
    }

    @Override
    public List<UserRankModel> queryAccountsInlimit(Integer limit, long offset) {
        // Reads one page of rank rows starting at offset; a null or empty page gives an empty
        // list.
        List<RankAccountDO> accounts = accountMapper.queryAccountsInlimit(limit, offset);
        return convertRank(accounts);
    }

    @Override
    public List<UserRankModel> getCopiedUserRanks() {
        // A null or empty ranking yields an immutable empty list.
        if (CollectionUtils.isEmpty(userRanks)) {
            return Collections.emptyList();
        }
        // Each entry is mapped through copyWithDeposit into a new list, so the shared ranking list
        // itself is never handed out here.
        return userRanks.stream().map(UserRankModel::copyWithDeposit).collect(Collectors.toList());
    }

    @Override
    public void restCurrentRankCache(List<UserRankModel> accounts, Map<Long, Integer> indexMap) {
        // Both fields take the passed objects by reference, so later changes the caller makes to
        // that list or map show through in the rank queries.
        this.userRanks = accounts;
        this.indexMap = indexMap;
    }

    @Override
    public Triple<List<UserRankModel>, Integer, Integer> queryRankAndYourRank(Long userId, int limit) {
        int size = userRanks.size();
        // Takes the first min(limit, size) entries: with limit 10 and 3 ranked users, tops holds
        // 3; a limit of zero or less gives an empty list.
        int minLimit = Math.min(limit, size);
        List<UserRankModel> tops = new ArrayList<>();
        for (int i = 0; i < minLimit; i++) {
            tops.add(userRanks.get(i));
        }
        // The triple is (top entries, caller's position or -1 if unranked, total ranked users);
        // the entries are the shared ranking instances, not copies.
        return Triple.of(tops, indexMap.getOrDefault(userId, -1), userRanks.size());
    }

    @Override
    public Integer queryYourWealthRank(Long userId) {
        // -1 when the user is not in the current ranking.
        return indexMap.getOrDefault(userId, -1);
    }

    @Override
    public boolean updateAccountAndDeposit(Long userId, String newCash, String cash, String newDeposit, String deposit) {
        return accountMapper.updateAccountAndDeposit(userId, newCash, cash, newDeposit, deposit) > 0;
    }

    @Override
    public BotAccountModel queryBotAccount(Long chatId, String type) {
        // Null when no bot row exists, which initBotAccount uses to choose between insert and
        // update.
        return convert(botAccountMapper.queryBotAccount(chatId, type));
    }

    @Override
    public boolean updateBotCount(Long chatId, String type, Long newTotalCount, Long newWinCount, Long oldTotalCount,
                                  Long oldWinCount) {
        // Passes the old totals alongside the new ones; true only when at least one row changed.
        return botAccountMapper.updateBotCount(chatId, type, newTotalCount, newWinCount, oldTotalCount, oldWinCount) > 0;
    }

    @Override
    public void saveBotAccount(Long chatId, String type) {
        botAccountMapper.insert(chatId, type, Base64Utils.encodeToBase64(defaultBotName));
    }

    @Override
    public boolean subtractCash(int length) {
        // True when the mapper changed at least one row; the argument is passed through unchanged,
        // as in the other subtract methods.
        return accountMapper.subtractCash(length) > 0;
    }

    @Override
    public boolean subtractDeposit(int length) {
        return accountMapper.subtractDeposit(length) > 0;
    }

    @Override
    public boolean subtractBotCash(int length) {
        return botAccountMapper.subtractCash(length) > 0;
    }

    @Override
    public boolean subtractFreeze(int length) {
        return accountMapper.subtractFrozen(length) > 0;
    }

    @Override
    public List<MoneyTransferModel> queryTransferHistory(long chatId, String type, int limit) {
        List<MoneyTransferDO> tranferDOS = moneyTransferMapper.queryByUserIdAndType(chatId, type, limit);
        return convertTransfer(tranferDOS);
    }

    @Override
    public List<MoneyTransferModel> queryBeTransferredHistory(long chatId, String type, int limit) {
        List<MoneyTransferDO> tranferDOS = moneyTransferMapper.queryByTransferredUserIdAndType(chatId, type, limit);
        return convertTransfer(tranferDOS);
    }

    @Override
    public boolean resetAllBotAccounts() {
        return botAccountMapper.resetAllBotAccounts() > 0;
    }

    /**
     * Each list converter returns a new mutable list for null or empty input and drops elements
     * whose conversion gave null.
     */
    private List<AccountModel> convert(List<AccountDO> accounts) {
        if (CollectionUtils.isEmpty(accounts)) {
            return Lists.newArrayList();
        }
        return accounts.stream().map(this::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<BotAccountModel> convertBots(List<BotAccountDO> accounts) {
        if (CollectionUtils.isEmpty(accounts)) {
            return Lists.newArrayList();
        }
        return accounts.stream().map(this::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<UserRankModel> convertRank(List<RankAccountDO> accounts) {
        if (CollectionUtils.isEmpty(accounts)) {
            return Lists.newArrayList();
        }
        return accounts.stream().map(this::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<MoneyTransferModel> convertTransfer(List<MoneyTransferDO> transfers) {
        if (CollectionUtils.isEmpty(transfers)) {
            return Lists.newArrayList();
        }
        return transfers.stream().map(this::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private MoneyTransferModel convert(MoneyTransferDO transferDO) {
        if (transferDO == null) {
            return null;
        }
        MoneyTransferModel transferModel = new MoneyTransferModel();
        transferModel.setMoney(transferDO.getMoney());
        transferModel.setBeTransferedUserId(transferDO.getBeTransferedUserId());
        transferModel.setUserId(transferDO.getUserId());
        transferModel.setRealMoney(transferDO.getRealMoney());
        transferModel.setCreateTime(transferDO.getCreateTime());
        return transferModel;
    }

    private UserRankModel convert(RankAccountDO accountDO) {
        if (accountDO == null) {
            return null;
        }
        UserRankModel accountModel = new UserRankModel();
        accountModel.setFirstName(accountDO.getFirstName());
        accountModel.setId(accountDO.getId());
        accountModel.setUserId(accountDO.getUserId());
        accountModel.setLastName(accountDO.getLastName());
        accountModel.setCash(accountDO.getCash());
        accountModel.setDeposit(accountDO.getDeposit());
        accountModel.setTotalCount(accountDO.getTotalCount());
        accountModel.setWinCount(accountDO.getWinCount());
        return accountModel;
    }

    private AccountModel convert(AccountDO accountDO) {
        if (accountDO == null) {
            return null;
        }
        AccountModel accountModel = new AccountModel();
        accountModel.setId(accountDO.getId());
        accountModel.setUserId(accountDO.getUserId());
        accountModel.setCash(accountDO.getCash());
        accountModel.setDeposit(accountDO.getDeposit());
        accountModel.setFrozen(accountDO.getFrozen());
        accountModel.setRedPack(accountDO.getRedPack());
        return accountModel;
    }

    private BotAccountModel convert(BotAccountDO accountDO) {
        if (accountDO == null) {
            return null;
        }
        BotAccountModel accountModel = new BotAccountModel();
        accountModel.setId(accountDO.getId());
        accountModel.setChatId(accountDO.getChatId());
        accountModel.setCash(accountDO.getCash());
        accountModel.setType(accountDO.getType());
        accountModel.setTotalCount(accountDO.getTotalCount());
        accountModel.setWinCount(accountDO.getWinCount());
        // A blank stored name becomes an empty string; otherwise the stored Base64 text is decoded
        // back to the readable name.
        if (StringUtils.isNotBlank(accountDO.getDisplayName())) {
            accountModel.setDisplayName(Base64Utils.decodeFromBase64(accountDO.getDisplayName()));
        } else {
            accountModel.setDisplayName("");
        }
        accountModel.setDisplayNameTitle(defaultBotNameTitle);
        accountModel.setDisplayNameIcon(defaultBotNameIcon);
        // The model is given a reference to the bot mapper.
        accountModel.setBotAccountMapper(botAccountMapper);
        return accountModel;
    }

}
