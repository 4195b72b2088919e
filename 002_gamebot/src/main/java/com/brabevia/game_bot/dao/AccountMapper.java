/*
 * Declares the MyBatis mapper for per-user account rows. MyBatis builds the implementation from
 * this @Mapper interface and binds each argument to its mapped statement by the @Param name, so
 * renaming a Java parameter is harmless, but changing a @Param string breaks the binding.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.AccountDO;
import com.brabevia.game_bot.dao.entity.RankAccountDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AccountMapper {
    AccountDO queryAccount(@Param("userId") Long userId);

    /**
     * Cash amounts travel as strings, and the new value is passed alongside the old value the
     * caller read.
     */
    int updateCash(@Param("userId") Long userId, @Param("newCash") String newCash, @Param("oldCash") String oldCash);

    int updateCashAndFreeze(@Param("userId") Long userId, @Param("newCash") String newCash, @Param("oldCash") String oldCash, @Param("freeze") String freeze);

    void insert(@Param("userId") Long userId);

    List<RankAccountDO> queryAccountsInlimit(@Param("limit") Integer limit, @Param("offset") long offset);

    int updateDeposit(@Param("userId") Long userId, @Param("currentDeposit") String currentDeposit, @Param("lastDeposit") String lastDeposit);

    int updateAccountAndDeposit(@Param("userId") Long userId, @Param("newCash") String newCash, @Param("oldCash") String oldCash,
                                @Param("newDeposit") String newDeposit, @Param("oldDeposit") String oldDeposit);

    List<AccountDO> queryAccounts(@Param("userIds") List<Long> userIds);
}
