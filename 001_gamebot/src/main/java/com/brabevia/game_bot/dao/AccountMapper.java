/*
 * MyBatis mapper for per-user account rows, with cash, frozen and deposit amounts passed as
 * Strings. It reads one account or a list of accounts, creates a row for a user id, and changes
 * the amounts. The cash and deposit updates bind the previously read value next to the new one and
 * return the affected-row count, so a caller can tell from zero that nothing was changed.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.AccountDO;
import com.brabevia.game_bot.dao.entity.RankAccountDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AccountMapper {

    /**
     * Returns null when no row matches the user id; MyBatis throws if several rows match.
     */
    AccountDO queryAccount(@Param("userId") Long userId);

    int updateCash(@Param("userId") Long userId, @Param("newCash") String newCash, @Param("oldCash") String oldCash);

    int updateCashAndFreeze(@Param("userId") Long userId, @Param("newCash") String newCash, @Param("oldCash") String oldCash, @Param("freeze") String freeze);

    void insert(@Param("userId") Long userId);

    List<RankAccountDO> queryAccountsInlimit(@Param("limit") Integer limit, @Param("offset") long offset);

    int updateDeposit(@Param("userId") Long userId, @Param("currentDeposit") String currentDeposit, @Param("lastDeposit") String lastDeposit);

    /**
     * The SQL sees the deposits under the names newDeposit and oldDeposit, not under the Java
     * parameter names.
     */
    int updateAccountAndDeposit(@Param("userId") Long userId, @Param("newCash") String newCash, @Param("oldCash") String oldCash, @Param("newDeposit") String currentDeposit, @Param("oldDeposit") String lastDeposit);

    List<AccountDO> queryAccounts(@Param("userIds") List<Long> userIds);

    int subtractCash(@Param("length") int length);

    int subtractDeposit(@Param("length") int length);

    int subtractFrozen(@Param("length") int length);
}
