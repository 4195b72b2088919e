/*
 * Names the pending commands a user can start, such as buying for others or recharging.
 */
package com.brabevia.game_bot.models.action;

public enum ActionEnum {
    BUY_PREMIUM_FOR_OTHER,
    BUY_STARS_FOR_OTHER,

    /**
     * 充值数量
     */
    RECHARGE_USDT_MONEY,
    RECHARGE_STARS_COUNT,

    ;
}
