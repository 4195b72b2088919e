/*
 * Kinds of pre-order: premium or stars bought for several users or for oneself, plus USDT
 * recharge.
 */
package com.brabevia.game_bot.models.orders;

public enum PreOrderType {
    /**
     * multi
     */
    MULTI_USERS_PREMIUM_BUY,
    SELF_PREMIUM_BUY,

    MULTI_USERS_STARS_BUY,
    SELF_STARS_BUY,

    RECHARGE_USDT,
}
