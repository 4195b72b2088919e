/*
 * Holds one user's balances as decimal strings, with a zero-filled default, a check for spendable
 * funds and a two-line balance summary.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.utils.MoneyUtils;

import lombok.Data;

@Data
public class AccountModel {

    private Long id;

    private Long userId;

    /**
     * 玩家当前余额
     */
    private String cash;

    /**
     * 玩家存款金额
     */
    private String deposit;

    /**
     * 冻结余额
     */
    private String frozen;

    /**
     * 红包余额
     */
    private String redPack;

    /**
     * The account shown for a user who has none yet: nothing in any balance.
     */
    public static AccountModel empty() {
        AccountModel accountModel = new AccountModel();
        accountModel.setCash("0");
        accountModel.setDeposit("0");
        accountModel.setFrozen("0");
        accountModel.setRedPack("0");
        return accountModel;
    }

    /**
     * Only cash and deposit count, so an account whose money is all frozen or in redPack reports
     * false.
     */
    public boolean hasMoney() {
        return MoneyUtils.isBigThan(cash, "0") || MoneyUtils.isBigThan(deposit, "0");
    }

    /**
     * Deposit is shown before cash, and each is passed through MoneyUtils.formatMoney.
     */
    public String displayCurrentMoneyInfo() {
        return String.format("🔹当前存款：$%s\n🔹当前余额：$%s", MoneyUtils.formatMoney(deposit), MoneyUtils.formatMoney(cash));
    }
}
