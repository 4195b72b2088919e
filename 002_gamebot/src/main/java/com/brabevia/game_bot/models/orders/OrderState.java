package com.brabevia.game_bot.models.orders;

/**
 * 订单状态
 */
public enum OrderState {

    /**
     * 初始化
     */
    INIT,

    /**
     * 超时
     */
    TIMEOUT,

    /**
     * 订单完成
     */
    FINISHED;

}
