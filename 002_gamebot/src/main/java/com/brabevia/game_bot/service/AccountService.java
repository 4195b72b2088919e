/*
 * Declares account operations keyed by Telegram user id. They cover creating and reading accounts
 * (with cached and uncached reads), changing cash, freeze and deposit balances, recording
 * transfers between users, building wealth rankings, and keeping separate win, lose and draw
 * counters per bot account type. Money amounts and version values are passed as Strings, so
 * callers format them before calling.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.scheduler.model.UserRankModel;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

public interface AccountService {

    boolean initBotAccount(Long userId, String userName);

    AccountModel queryAccountWithCache(Long userId);

    AccountModel queryAccount(Long userId);

    List<AccountModel> queryAccounts(List<Long> userIdList);

    boolean updateAccount(Long userId, String cashAmount, String depositAmount);

    boolean updateAccountCashAndFreeze(Long userId, String updateCash, String updateFreeze, String version);

    void createTransferMoneyItem(Long sendUserId, Long receiveUserId, String transferAmount, String itemType, String extInfo);

    boolean updateAccountDeposit(Long userId, String updateDeposit, String version);

    void saveAccount(Long uid);

    List<UserRankModel> queryAccountsInlimit(Integer limit, long wealthStartAmount);

    /**
     * Takes the full rank list together with a map keyed by user id, so both should be built from
     * the same data.
     */
    void restCurrentRankCache(List<UserRankModel> getAllRankInfo, Map<Long, Integer> rankReverseMap);

    Triple<List<UserRankModel>, Integer, Integer> queryRankAndYourRank(Long userId, int queryLeftNum);

    Integer queryYourWealthRank(Long userId);

    boolean updateAccountAndDeposit(Long userId, String updateCash, String cashVersion, String updateDeposit, String depositVersion);

    BotAccountModel queryBotAccount(Long userId, String playerType);

    /**
     * Takes deltas rather than totals for wins, losses and draws, plus the version read from the
     * store.
     */
    boolean updateBotCount(Long userId, String playType, Long winDelta, Long loseDelta, Long drawDelta, Long versionInDb);

    void saveBotAccount(Long userId, String botType);
}
