package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.pay.AttachInfo;
import com.brabevia.game_bot.models.pay.OrderCreateResult;

import java.util.Locale;

/**
 * Payment orders of the pay screens: an order of usdt USDT for what attachInfo describes.
 */
public interface PayService {

    OrderCreateResult createOrder(String usdt, AttachInfo attachInfo) throws Exception;

    /**
     * By default the locale is dropped and the order is created as without it.
     */
    default OrderCreateResult createOrder(String usdt, AttachInfo attachInfo, Locale locale) throws Exception {
        return createOrder(usdt, attachInfo);
    }
}
