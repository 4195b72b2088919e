/*
 * Creates a payment order for a user, and any failure is thrown as Exception.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.pay.OrderCreateResult;

/**
 * @description 支付服务
 **/
public interface GamblePayService {
    OrderCreateResult createOrder(String user, Long userId) throws Exception;
}
