/*
 * Manages user rows and their accounts: registration the first time a user is seen, updates to
 * names, title and counters, and two in-memory leaderboards. initUser records the Telegram user in
 * the global user cache and, at most once per user id per process, creates the user and account
 * rows if no user row exists. Names are stored Base64-encoded when they are not blank. Lookups
 * pair each user row with its account from AccountService. The leaderboard getters only return
 * lists built by the two refresh methods, so they return null until the matching refresh has run.
 */
package com.brabevia.game_bot.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.cache.GlobalUserCacheMap;
import com.brabevia.game_bot.dao.UserMapper;
import com.brabevia.game_bot.dao.entity.UserDO;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.Base64Utils;
import com.brabevia.game_bot.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.telegram.telegrambots.meta.api.objects.User;

@Service
public class UserServiceImpl implements UserService {

    @Autowired
    private AccountService accountService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private GlobalUserCacheMap globalUserCacheMap;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private TransactionService transactionService;

    /**
     * Remembers, per process, the user ids already checked or created. Every value is true, and
     * the map grows with each distinct user and is never cleared here.
     */
    private Map<Long, Boolean> userExistenceMap = new ConcurrentHashMap<>();

    /**
     * Volatile, so a list published by a refresh running on another thread is seen by later
     * readers; null until the first refresh.
     */
    private volatile List<UserModel> topWinUsers;

    private volatile List<UserModel> topWinUsersOfThisWeek;

    @Override
    public boolean initUser(User user) {
        // The global cache is updated on every call, even for users already in userExistenceMap.
        globalUserCacheMap.putUser(user);

        // ConcurrentHashMap runs this function at most once per key at a time, so two first
        // messages from the same user cannot both insert. If saving throws, no entry is recorded
        // and the next call tries again. The function always yields true, so a normal return is
        // always true.
        return userExistenceMap.computeIfAbsent(user.getId(), key -> {
            Long userId = user.getId();
            UserModel userModel = queryUser(userId);
            if (userModel == null) {
                String userName = user.getUserName();
                String firstName = user.getFirstName();
                String lastName = user.getLastName();
                // The save goes through transactionService.transactionalCall because calling
                // saveUser from inside this class bypasses the Spring proxy, so its own
                // @Transactional would not apply.
                transactionService.transactionalCall(() -> saveUser(userId, userName, firstName, lastName));
            }
            return true;
        });
    }

    @Override
    public boolean updateTitle(Long userId, String title) {
        // A title longer than 4 characters throws IllegalArgumentException, and a null title
        // throws NullPointerException when length() is read.
        Preconditions.checkArgument(title.length() <= 4, "title length should not be too long");
        return userMapper.updateTitle(userId, title) > 0;
    }

    @Override
    public boolean updateCount(Long userId) {
        return userMapper.updateCount(userId) > 0;
    }


    @Override
    public boolean updateCountOnWin(Long userId) {
        return userMapper.updateCountOnWin(userId) > 0;
    }

    @Override
    public UserModel queryUser(Long userId) {
        UserDO userDO = userMapper.queryUser(userId);
        if (userDO == null) {
            return null;
        }

        AccountModel accountModel = accountService.queryAccount(userId);

        return convert(userDO, accountModel);
    }

    @Override
    public List<UserModel> queryUsers(List<Long> userIds) {
        List<UserDO> userDOs = userMapper.queryUsers(userIds);
        if (CollectionUtils.isEmpty(userDOs)) {
            return Collections.emptyList();
        }

        List<AccountModel> accountModels = accountService.queryAccounts(userIds);
        // With no merge function, two accounts with the same user id make toMap throw
        // IllegalStateException; the refresh methods keep the first instead. A user with no
        // account gets a null account from map.get.
        Map<Long, AccountModel> map = accountModels.stream().collect(Collectors.toMap(AccountModel::getUserId, Function.identity()));

        return userDOs.stream().map(userDO -> convert(userDO, map.get(userDO.getUserId()))).collect(Collectors.toList());
    }

    @Override
    public List<UserModel> getTopWinUsers() {
        return topWinUsers;
    }

    @Override
    public void refreshTopWinUsers() {
        // Uses up to 10 users when the limit key is missing; excluded ids come from configuration
        // as a set and are passed to the mapper as a list.
        int limit = sysConfigService.queryTopWinUsersLimit(10);
        Set<Long> excludeUserIds = sysConfigService.queryExcludeRankUserIds();
        List<UserDO> topWinUsers = userMapper.queryTopWinUsers(limit, Lists.newArrayList(excludeUserIds));
        if (CollectionUtils.isEmpty(topWinUsers)) {
            // An empty result publishes an empty list, so after any refresh the getter returns a
            // list, not null.
            this.topWinUsers = Collections.emptyList();
            return;
        }

        List<Long> userIds = topWinUsers.stream().map(UserDO::getUserId).collect(Collectors.toList());
        List<AccountModel> accounts = accountService.queryAccounts(userIds);
        Map<Long, AccountModel> accountMap = accounts.stream().collect(Collectors.toMap(AccountModel::getUserId, Function.identity(), (x, y) -> x));

        List<UserModel> topWinners = new ArrayList<>();
        for (UserDO topWinner : topWinUsers) {
            topWinners.add(convert(topWinner, accountMap.get(topWinner.getUserId())));
        }

        // Sorts by win count, highest first; e.g. counts 3, 9, 5 become 9, 5, 3, and because
        // List.sort is stable, ties keep the mapper's order.
        topWinners.sort(Comparator.comparing(UserModel::getWinCount).reversed());

        // The field is assigned only after the list is fully built and sorted, so readers see
        // either the old list or the complete new one.
        this.topWinUsers = topWinners;
    }

    @Override
    public List<UserModel> getTopWinUsersOfThisWeek() {
        return topWinUsersOfThisWeek;
    }

    @Override
    public void refreshTopWinUsersOfThisWeek() {
        int limit = sysConfigService.queryTopWinUsersLimit(10);
        Set<Long> excludeUserIds = sysConfigService.queryExcludeRankUserIds();
        // Same steps as refreshTopWinUsers, except the mapper also gets the start-of-week
        // timestamp from TimeUtils.
        List<UserDO> topWinUsers = userMapper.queryTopWinUsersOfThisWeek(limit, Lists.newArrayList(excludeUserIds), TimeUtils.getThisWeekStartTimestamp());
        if (CollectionUtils.isEmpty(topWinUsers)) {
            this.topWinUsersOfThisWeek = Collections.emptyList();
            return;
        }

        List<Long> userIds = topWinUsers.stream().map(UserDO::getUserId).collect(Collectors.toList());
        List<AccountModel> accounts = accountService.queryAccounts(userIds);
        Map<Long, AccountModel> accountMap = accounts.stream().collect(Collectors.toMap(AccountModel::getUserId, Function.identity(), (x, y) -> x));

        List<UserModel> topWinners = new ArrayList<>();
        for (UserDO topWinner : topWinUsers) {
            topWinners.add(convert(topWinner, accountMap.get(topWinner.getUserId())));
        }

        topWinners.sort(Comparator.comparing(UserModel::getWinCount).reversed());

        this.topWinUsersOfThisWeek = topWinners;
    }

    @Override
    @Transactional
    public UserModel saveUser(Long userId, String userName, String firstName, String lastName) {
        long nowTime = System.currentTimeMillis();
        // Blank names are kept as they are (null or whitespace), unlike the update methods, which
        // replace them with "".
        if (!StringUtils.isBlank(userName)) {
            userName = Base64Utils.encodeToBase64(userName);
        }
        if (!StringUtils.isBlank(firstName)) {
            firstName = Base64Utils.encodeToBase64(firstName);
        }
        if (!StringUtils.isBlank(lastName)) {
            lastName = Base64Utils.encodeToBase64(lastName);
        }

        // The account is created right after the user row, and the user is read back so the
        // returned model includes it.
        userMapper.insertV2(userId, userName, firstName, lastName, nowTime);
        // 创建account
        accountService.saveAccount(userId);

        return queryUser(userId);
    }

    @Override
    public boolean updateFirstAndLastName(Long userId, String firstName, String lastName) {
        // A blank name is stored as "", so clearing a name overwrites the old value instead of
        // leaving it.
        if (!StringUtils.isBlank(firstName)) {
            firstName = Base64Utils.encodeToBase64(firstName);
        } else {
            firstName = "";
        }
        if (!StringUtils.isBlank(lastName)) {
            lastName = Base64Utils.encodeToBase64(lastName);
        } else {
            lastName = "";
        }

        return userMapper.updateFirstAndLastName(userId, firstName, lastName) > 0;
    }

    @Override
    public boolean updateFirstAndLastNameAndUserName(Long userId, String firstName, String lastName, String userName) {
        if (!StringUtils.isBlank(firstName)) {
            firstName = Base64Utils.encodeToBase64(firstName);
        } else {
            firstName = "";
        }
        if (!StringUtils.isBlank(lastName)) {
            lastName = Base64Utils.encodeToBase64(lastName);
        } else {
            lastName = "";
        }
        if (!StringUtils.isBlank(userName)) {
            userName = Base64Utils.encodeToBase64(userName);
        } else {
            userName = "";
        }
        return userMapper.updateFirstAndLastNameAndUserName(userId, firstName, lastName, userName) > 0;
    }

    @Override
    public boolean updateSign(Long userId) {
        // The sign time is the current time in milliseconds.
        long lastSign = System.currentTimeMillis();
        return userMapper.updateSign(userId, lastSign) > 0;
    }

    /**
     * A null row gives null, and the account is attached as given, even when it is null.
     */
    private UserModel convert(UserDO userDO, AccountModel accountModel) {
        if (userDO == null) {
            return null;
        }
        UserModel userModel = new UserModel();

        userModel.setAccount(accountModel);
        userModel.setId(userDO.getId());
        userModel.setUserId(userDO.getUserId());
        userModel.setModifyTime(userDO.getModifyTime());
        userModel.setCreateTime(userDO.getCreateTime());
        userModel.setLastSign(userDO.getLastSign());
        userModel.setTitle(userDO.getTitle());
        // Names are copied as the row holds them; no Base64 decoding happens here.
        userModel.setUsername(userDO.getUsername());
        userModel.setFirstName(userDO.getFirstName());
        userModel.setLastName(userDO.getLastName());
        userModel.setTotalCount(userDO.getTotalCount());
        userModel.setWinCount(userDO.getWinCount());

        return userModel;
    }
}
