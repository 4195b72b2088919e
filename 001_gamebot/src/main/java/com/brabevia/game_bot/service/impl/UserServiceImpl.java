/*
 * Keeps Telegram users in the database and joins each user row with its account into a UserModel.
 * initUser registers a user the first time this process sees the id, saving the row and its
 * account through transactionService. Updates and lookups go through UserMapper, with titles and
 * names Base64-encoded before they are written. The ranking refreshes read a limit and excluded
 * ids from SysConfigService, load users and their accounts, and sort them by win count. They then
 * publish the list in volatile fields, which the getters return without querying.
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
     * Each value is always true; only the key's presence matters. Entries are never removed here,
     * so the map grows by one entry per distinct user id.
     */
    private Map<Long, Boolean> userExistenceMap = new ConcurrentHashMap<>();

    /**
     * Stays null until the first refresh. Each refresh replaces the whole list, so readers never
     * see a half-built ranking.
     */
    private volatile List<UserModel> topWinUsers;

    private volatile List<UserModel> topWinUsersOfThisWeek;

    @Override
    public boolean initUser(User user) {

        // Runs on every call, including for users already known, before the existence check.
        globalUserCacheMap.putUser(user);

        // The map remembers only that a user was checked in this process, so the database is
        // queried at most once per user id until restart. The answer is whether this call stored
        // the user, i.e. whether the user is new (the web API's login gives new users their cash).
        boolean[] stored = {false};
        // ConcurrentHashMap runs the lambda at most once per key, and concurrent calls for the
        // same id wait for it, so only one save happens. If the save throws, no entry is stored
        // and the next call checks again.
        userExistenceMap.computeIfAbsent(user.getId(), key -> {

            Long userId = user.getId();

            UserModel userModel = queryUser(userId);

            if (userModel == null) {
                String userName = user.getUserName();
                String firstName = user.getFirstName();
                String lastName = user.getLastName();

                transactionService.transactionalCall(() -> saveUser(userId, userName, firstName, lastName));
                stored[0] = true;
            }

            return true;
        });
        return stored[0];
    }

    @Override
    public boolean updateTitle(Long userId, String title) {

        // Length is counted in Java chars before encoding. Over 20 throws
        // IllegalArgumentException, and a null title throws NullPointerException.
        Preconditions.checkArgument(title.length() <= 20, "title length should not be too long");
        String base64Title = Base64Utils.encodeToBase64(title);

        // Returns false when no row matched, for example for an unknown user id.
        return userMapper.updateBase64Title(userId, base64Title) > 0;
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
        // A missing user row returns null without querying the account.
        UserDO userDO = userMapper.queryUser(userId);

        if (userDO == null) {
            return null;
        }

        AccountModel accountModel = accountService.queryAccount(userId);

        return convert(userDO, accountModel);
    }

    @Override
    public List<UserModel> queryUsers(List<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }

        List<UserDO> userDOs = userMapper.queryUsers(userIds);
        if (CollectionUtils.isEmpty(userDOs)) {
            return Collections.emptyList();
        }

        // Collectors.toMap without a merge function throws IllegalStateException if two accounts
        // share a user id. A user without an account row gets a null account in the model.
        List<AccountModel> accountModels = accountService.queryAccounts(userIds);

        Map<Long, AccountModel> map = accountModels.stream().collect(Collectors.toMap(AccountModel::getUserId, Function.identity()));

        // Result order follows the mapper's row order, not the order of userIds.
        return userDOs.stream().map(userDO -> convert(userDO, map.get(userDO.getUserId()))).collect(Collectors.toList());
    }

    @Override
    public List<UserModel> getTopWinUsers() {
        return this.topWinUsers;
    }

    @Override
    public void refreshTopWinUsers() {

        // The 10 is passed to the config service as the fallback limit.
        int limit = sysConfigService.queryTopWinUsersLimit(10);
        Set<Long> excludeUserIds = sysConfigService.queryExcludeRankUserIds();

        // The excluded-id set is copied into a list for the mapper query.
        List<UserDO> topWinUsers = userMapper.queryTopWinUsers(limit, Lists.newArrayList(excludeUserIds));
        if (CollectionUtils.isEmpty(topWinUsers)) {
            this.topWinUsers = Collections.emptyList();
            return;
        }

        List<Long> userIds = topWinUsers.stream()
                .map(UserDO::getUserId)
                .collect(Collectors.toList());

        // Unlike queryUsers, the merge function keeps the first account on a duplicate user id
        // instead of throwing.
        Map<Long, AccountModel> accountMap = accountService.queryAccounts(userIds)
                .stream()
                .collect(Collectors.toMap(AccountModel::getUserId, Function.identity(), (x, y) -> x));

        List<UserModel> topWinners = new ArrayList<>();

        for (UserDO topWinner : topWinUsers) {
            topWinners.add(convert(topWinner, accountMap.get(topWinner.getUserId())));

        }

        // Descending by win count. List.sort is stable, so ties keep the mapper's order; win
        // counts 3, 7, 7 become 7, 7, 3.
        topWinners.sort(Comparator.comparing(UserModel::getWinCount).reversed());

        // A single volatile write publishes the finished list to getTopWinUsers callers.
        this.topWinUsers = topWinners;
    }

    @Override
    public List<UserModel> getTopWinUsersOfThisWeek() {

        return this.topWinUsersOfThisWeek;
    }

    @Override
    public void refreshTopWinUsersOfThisWeek() {

        int limit = sysConfigService.queryTopWinUsersLimit(10);
        Set<Long> excludeUserIds = sysConfigService.queryExcludeRankUserIds();

        // Only wins from the start of the current week, as given by TimeUtils, are counted.
        List<UserDO> topWinUsers = userMapper.queryTopWinUsersOfThisWeek(limit, Lists.newArrayList(excludeUserIds), TimeUtils.getThisWeekStartTimestamp());
        if (CollectionUtils.isEmpty(topWinUsers)) {
            this.topWinUsersOfThisWeek = Collections.emptyList();
            return;
        }

        List<Long> userIds = topWinUsers.stream()
                .map(UserDO::getUserId)
                .collect(Collectors.toList());

        Map<Long, AccountModel> accountMap = accountService.queryAccounts(userIds)
                .stream()
                .collect(Collectors.toMap(AccountModel::getUserId, Function.identity(), (x, y) -> x));

        List<UserModel> topWinners = new ArrayList<>();

        for (UserDO topWinner : topWinUsers) {
            topWinners.add(convert(topWinner, accountMap.get(topWinner.getUserId())));

        }

        topWinners.sort(Comparator.comparing(UserModel::getWinCount).reversed());

        this.topWinUsersOfThisWeek = topWinners;
    }

    @Override
    public void refreshTopWinUsersOfThisMonth() {

        int limit = sysConfigService.queryTopWinUsersLimit(10);
        Set<Long> excludeUserIds = sysConfigService.queryExcludeRankUserIds();

        // the weekly query is reused with the start of the month as lower bound
        List<UserDO> topWinUsers = userMapper.queryTopWinUsersOfThisWeek(limit, Lists.newArrayList(excludeUserIds), TimeUtils.getThisMonthStartZeroTimestamp());
        if (CollectionUtils.isEmpty(topWinUsers)) {
            // An empty result clears the same field that getTopWinUsers returns.
            this.topWinUsers = Collections.emptyList();
            return;
        }

        List<Long> userIds = topWinUsers.stream()
                .map(UserDO::getUserId)
                .collect(Collectors.toList());

        Map<Long, AccountModel> accountMap = accountService.queryAccounts(userIds)
                .stream()
                .collect(Collectors.toMap(AccountModel::getUserId, Function.identity(), (x, y) -> x));

        List<UserModel> topWinners = new ArrayList<>();

        for (UserDO topWinner : topWinUsers) {
            topWinners.add(convert(topWinner, accountMap.get(topWinner.getUserId())));

        }

        topWinners.sort(Comparator.comparing(UserModel::getWinCount).reversed());

        // The monthly ranking is stored in topWinUsers, the field getTopWinUsers reads, replacing
        // any all-time list built before.
        this.topWinUsers = topWinners;
    }

    @Override
    @Transactional
    public UserModel saveUser(Long userId, String userName, String firstName, String lastName) {

        // Passed to the insert as the row's timestamp.
        long nowTime = System.currentTimeMillis();

        // Blank or null names are passed through unencoded, so a null stays null here. The update
        // methods below store an empty string instead.
        if (!StringUtils.isBlank(userName)) {
            userName = Base64Utils.encodeToBase64(userName);
        }
        if (!StringUtils.isBlank(firstName)) {
            firstName = Base64Utils.encodeToBase64(firstName);
        }
        if (!StringUtils.isBlank(lastName)) {
            lastName = Base64Utils.encodeToBase64(lastName);
        }

        userMapper.insertV2(userId, userName, firstName, lastName, nowTime);
        // The account is created right after the user row, so the queryUser below can attach it.
        accountService.saveAccount(userId);

        // Reads the row back, so the returned model carries the stored values and the new account.
        return queryUser(userId);
    }

    @Override
    public boolean updateFirstAndLastName(Long userId, String firstName, String lastName) {
        if (!StringUtils.isBlank(firstName)) {
            firstName = Base64Utils.encodeToBase64(firstName);
        } else {
            // A blank or null name becomes an empty string rather than being Base64-encoded.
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
    public List<UserModel> queryUserByPrefix(String prefix) {
        // Only null and "" are rejected; a whitespace prefix is still searched.
        if (StringUtils.isEmpty(prefix)) {
            return Collections.emptyList();
        }

        // Stored names are Base64, so the prefix is encoded the same way; the mapper decodes both
        // and matches on the plain text.
        String base64Prefix = Base64Utils.encodeToBase64(prefix);

        List<UserDO> userDOs = new ArrayList<>();
        // Each query is capped at 50 rows, so up to 100 rows are combined.
        List<UserDO> userDOs1 = userMapper.queryUserByPrefix(base64Prefix, 50);
        if (CollectionUtils.isNotEmpty(userDOs1)) {
            userDOs.addAll(userDOs1);
        }
        List<UserDO> userDOs2 = userMapper.queryUserLastByPrefix(base64Prefix, 50);
        if (CollectionUtils.isNotEmpty(userDOs2)) {
            userDOs.addAll(userDOs2);
        }

        if (CollectionUtils.isEmpty(userDOs)) {
            return Collections.emptyList();
        }

        // Ids are deduplicated only for the account lookup. The rows themselves are not, so a user
        // returned by both queries appears twice in the result.
        List<Long> userIds = userDOs.stream()
                .map(UserDO::getUserId)
                .distinct()
                .collect(Collectors.toList());

        List<AccountModel> accountModels = accountService.queryAccounts(userIds);

        // Throws IllegalStateException if the account service returns two accounts for one user
        // id.
        Map<Long, AccountModel> map = accountModels.stream().collect(Collectors.toMap(AccountModel::getUserId, Function.identity()));

        return userDOs.stream().map(userDO -> convert(userDO, map.get(userDO.getUserId()))).collect(Collectors.toList());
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

        // Same rule as the names: blank becomes an empty string, anything else is Base64-encoded.
        if (!StringUtils.isBlank(userName)) {
            userName = Base64Utils.encodeToBase64(userName);
        } else {
            userName = "";
        }

        return userMapper.updateFirstAndLastNameAndUserName(userId, firstName, lastName, userName) > 0;
    }

    @Override
    public boolean updateSign(Long userId) {
        // The sign time is stored as epoch milliseconds from the system clock.
        long lastSign = System.currentTimeMillis();
        return userMapper.updateSign(userId, lastSign) > 0;
    }

    private UserModel convert(UserDO userDO, AccountModel accountModel) {
        // A null account is kept as a null account on the model. Fields are copied as stored, with
        // no Base64 decoding here.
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
        userModel.setUsername(userDO.getUsername());
        userModel.setFirstName(userDO.getFirstName());
        userModel.setLastName(userDO.getLastName());
        userModel.setTotalCount(userDO.getTotalCount());
        userModel.setWinCount(userDO.getWinCount());

        return userModel;
    }
}
