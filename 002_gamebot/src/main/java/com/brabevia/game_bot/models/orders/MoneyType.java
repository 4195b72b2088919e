/*
 * Currencies a user can pay with: two digital coins and in-game money.
 */
package com.brabevia.game_bot.models.orders;

/**
 * 用户可以使用的资金类型
 */
public enum MoneyType {
    /**
     * 数字货币币种
     */
    USDT,
    TRX,

    /**
     * 游戏中的金额
     */
    CNY;

}
