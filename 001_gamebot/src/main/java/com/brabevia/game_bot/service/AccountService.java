/*
 * Declares account operations: bot-account setup and counters, updates to cash, deposit and
 * freeze, transfers between two user ids carrying two description strings, wealth rankings and
 * transfer history. Amounts travel as Strings in the update methods, while the subtract methods
 * take int.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.models.MoneyTransferModel;
import com.brabevia.game_bot.scheduler.model.UserRankModel;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

/**
 * @description 账户相关
 */
public interface AccountService {

    boolean initBotAccount(Long userId, String firstName);

    void updateBotAccount(Long userId, String firstName);

    AccountModel queryAccountWithCache(Long userId);

    AccountModel queryAccount(Long userId);
    
    List<AccountModel> queryAccounts(List<Long> userIds);

    /**
     * The field is passed as a String next to the amount, so one signature covers whichever fields
     * the implementation accepts.
     */
    boolean updateAccount(Long userId, String field, String amount);

    boolean updateAccountCashAndFreeze(Long userId, String field, String amount, String freeze);

    /**
     * Takes two user ids, one amount String and two separate description Strings.
     */
    void createTransferMoneyItem(Long userId1, Long userId2, String amount, String desc, String desc2);

    boolean updateAccountDeposit(Long userId, String field, String amount);

    void saveAccount(Long aLong);

    List<UserRankModel> queryAccountsInlimit(Integer limit, long startTime);

    void restCurrentRankCache(List<UserRankModel> items, Map<Long, Integer> map);

    List<UserRankModel> getCopiedUserRanks();

    /**
     * The Triple carries the ranking list and two Integers; the implementation decides which
     * Integer is which.
     */
    Triple<List<UserRankModel>, Integer, Integer> queryRankAndYourRank(Long userId, int limit);

    Integer queryYourWealthRank(Long userId);

    /**
     * Applies two field/amount pairs in one call.
     */
    boolean updateAccountAndDeposit(Long userId, String field, String amountStr, String field2, String amountStr2);

    BotAccountModel queryBotAccount(Long userId, String firstName);

    boolean updateBotCount(Long userId, String firstName, Long count1, Long count2, Long count3, Long winCash);

    void saveBotAccount(Long userId, String lastName);

    /**
     * Takes an int amount here, unlike the String amounts of the update methods.
     */
    boolean subtractCash(int cash);

    boolean subtractDeposit(int amount);

    boolean subtractBotCash(int amount);

    boolean subtractFreeze(int cash);

    List<MoneyTransferModel> queryTransferHistory(long id, String array, int limit);

    List<MoneyTransferModel> queryBeTransferredHistory(long id, String array, int limit);

    boolean resetAllBotAccounts();
}
