package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.models.pay.AttachInfo;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.service.PayService;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * STAND-IN for the USDT payment gateway of the pay screens (a billing host, not rebuilt): the order
 * is created as GamblePayServiceImpl creates it, with the attach info as the merchant's data, and
 * stays unpaid (INIT). Nothing here marks an order paid.
 */
@Service
public class PayServiceImpl implements PayService {

    @Autowired
    private GamblePayServiceImpl gamblePayService;

    @Override
    public OrderCreateResult createOrder(String usdt, AttachInfo attachInfo) {
        // A blank app name falls back to "USDT"; the attach info goes as JSON in the merchant's
        // attach data, so it returns inside the stored order.
        return gamblePayService.createOrder(usdt, attachInfo.getUserId(),
                StringUtils.defaultIfBlank(attachInfo.getAppName(), "USDT"), attachInfo.toJson());
    }
}
