/*
 * Serves user accounts and per-chat bot accounts from the database through the mappers, turning
 * each row into a model, with a one-minute cache in front of single-user lookups. The write
 * methods report success only when the mapper says at least one row changed. The wealth ranking is
 * not read from storage on demand. A caller builds the ranked list, paging through rows with
 * queryAccountsInlimit, along with its user-to-index map, and hands both to restCurrentRankCache.
 * After that, queryRankAndYourRank and queryYourWealthRank answer from memory. Bot accounts are
 * created lazily, once per chat and type.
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
import com.brabevia.game_bot.dao.entity.RankAccountDO;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.scheduler.model.UserRankModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.Base64Utils;

import java.util.ArrayList;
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
     * Default display name for new bot accounts, which the property can override; saveBotAccount
     * stores it Base64-encoded.
     */
    @Value("${default.bot.display.name:\uD83D\uDE08最强庄家}")
    private String defaultBotName;

    @Autowired
    private AccountMapper accountMapper;

    @Autowired
    private BotAccountMapper botAccountMapper;

    @Autowired
    private MoneyTransferMapper moneyTransferMapper;

    /**
     * Current ranking snapshot, replaced as a whole by restCurrentRankCache; volatile so other
     * threads see the new reference.
     */
    private volatile List<UserRankModel> userRanks;

    /**
     * Maps a user id to that user's position in userRanks; users absent from it get -1 from the
     * rank queries.
     */
    private volatile Map<Long, Integer> indexMap;

    /**
     * Holds up to 10,000 accounts, each dropped a minute after it was loaded, so callers of
     * queryAccountWithCache may see cash up to a minute old.
     */
    private LoadingCache<Long, AccountModel> accountCache = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(new CacheLoader<Long, AccountModel>() {
                @Override
                public AccountModel load(Long userId) {
                    return queryAccount(userId);
                }
            });


    /**
     * Remembers the (chatId, type) pairs already checked or created, so initBotAccount touches the
     * database once per pair for the life of this service.
     */
    private Map<Pair<Long, String>, Boolean> botAccountExistenceMap = new ConcurrentHashMap<>();

    @Override
    public boolean initBotAccount(Long chatId, String type) {
        // computeIfAbsent runs the lookup-and-insert at most once per key. The value stored and
        // returned is always true, whether the row already existed or was just saved.
        return botAccountExistenceMap.computeIfAbsent(Pair.of(chatId, type), key -> {
            BotAccountModel botAccountModel = queryBotAccount(chatId, type);
            if (botAccountModel == null) {
                saveBotAccount(chatId, type);
            }
            return true;
        });
    }

    @Override
    public AccountModel queryAccountWithCache(Long userId) {
        // On a miss, getUnchecked loads through queryAccount. Guava caches reject null, so a user
        // with no account row makes this throw rather than return null.
        return accountCache.getUnchecked(userId);
    }

    @Override
    public AccountModel queryAccount(Long userId) {
        AccountDO accountDO = accountMapper.queryAccount(userId);
        return convert(accountDO);
    }

    @Override
    public List<AccountModel> queryAccounts(List<Long> userIds) {
        List<AccountDO> accountDO = accountMapper.queryAccounts(userIds);
        return convert(accountDO);
    }

    @Override
    public void saveAccount(Long userId) {
        accountMapper.insert(userId);
    }

    @Override
    public boolean updateAccount(Long userId, String currentCash, String lastCash) {
        // True only when the mapper reports at least one updated row; false means nothing changed
        // and the caller must handle it.
        return accountMapper.updateCash(userId, currentCash, lastCash) > 0;
    }


    @Override
    public boolean updateAccountCashAndFreeze(Long userId, String currentCash, String lastCash, String freeze) {
        return accountMapper.updateCashAndFreeze(userId, currentCash, lastCash, freeze) > 0;
    }

    @Override
    public void createTransferMoneyItem(Long userId, Long beTransferredUserId, String money, String realMoney, String type) {
        // Records the transfer with the current time in milliseconds as its timestamp; both
        // amounts are passed through as strings.
        moneyTransferMapper.insert(userId, beTransferredUserId, money, realMoney, System.currentTimeMillis(), type);
    }

    @Override
    public boolean updateAccountDeposit(Long userId, String currentDeposit, String lastDeposit) {
        return accountMapper.updateDeposit(userId, currentDeposit, lastDeposit) > 0;
    }

    @Override
    public List<UserRankModel> queryAccountsInlimit(Integer limit, long offset) {
        List<RankAccountDO> accounts = accountMapper.queryAccountsInlimit(limit, offset);
        return convertRank(accounts);
    }

    @Override
    public void restCurrentRankCache(List<UserRankModel> accounts, Map<Long, Integer> indexMap) {
        // Both references are swapped without a lock; readers pick up the new list and map on
        // their next call.
        this.userRanks = accounts;
        this.indexMap = indexMap;
    }

    @Override
    public Triple<List<UserRankModel>, Integer, Integer> queryRankAndYourRank(Long userId, int limit) {
        // Expects restCurrentRankCache to have run first, since both fields start null.
        int size = userRanks.size();
        // Clamps the request to the snapshot size: with a limit of 10 and 3 ranked users, the loop
        // copies 3 entries.
        int minLimit = Math.min(limit, size);
        List<UserRankModel> tops = new ArrayList<>();
        for (int i = 0; i < minLimit; ++i) {
            tops.add(userRanks.get(i));
        }
        // Returns the top entries, the caller's index in the ranking (or -1 when unranked), and
        // the total number of ranked users.
        return Triple.of(tops, indexMap.getOrDefault(userId, -1), userRanks.size());
    }

    @Override
    public Integer queryYourWealthRank(Long userId) {
        return indexMap.getOrDefault(userId, -1);
    }

    @Override
    public boolean updateAccountAndDeposit(Long userId, String newCash, String cash, String newDeposit, String deposit) {
        return accountMapper.updateAccountAndDeposit(userId, newCash, cash, newDeposit, deposit) > 0;
    }

    @Override
    public BotAccountModel queryBotAccount(Long chatId, String type) {
        return convert(botAccountMapper.queryBotAccount(chatId, type));
    }

    @Override
    public boolean updateBotCount(Long chatId, String type, Long newTotalCount, Long newWinCount, Long oldTotalCount, Long oldWinCount) {
        return botAccountMapper.updateBotCount(chatId, type, newTotalCount, newWinCount, oldTotalCount, oldWinCount) > 0;
    }

    @Override
    public void saveBotAccount(Long chatId, String type) {
        // The display name is stored Base64-encoded, and convert(BotAccountDO) decodes it on the
        // way back.
        botAccountMapper.insert(chatId, type, Base64Utils.encodeToBase64(defaultBotName));
    }

    /**
     * Null or empty input gives a new, mutable empty list; rows that convert to null are dropped.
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

    /**
     * Same shape as the other list converters, mapping ranked rows to UserRankModel.
     */
    private List<UserRankModel> convertRank(List<RankAccountDO> accounts) {
        if (CollectionUtils.isEmpty(accounts)) {
            return Lists.newArrayList();
        }
        return accounts.stream().map(this::convert).filter(Objects::nonNull).collect(Collectors.toList());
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
        // A blank stored name becomes an empty display name instead of being decoded.
        if (StringUtils.isNotBlank(accountDO.getDisplayName())) {
            accountModel.setDisplayName(Base64Utils.decodeFromBase64(accountDO.getDisplayName()));
        } else {
            accountModel.setDisplayName("");
        }
        // Each bot model is given the mapper, so the model itself can reach the bot account table.
        accountModel.setBotAccountMapper(botAccountMapper);
        return accountModel;
    }
}
