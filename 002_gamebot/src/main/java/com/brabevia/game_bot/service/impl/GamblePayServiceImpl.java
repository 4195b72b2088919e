package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.OrderMapper;
import com.brabevia.game_bot.models.orders.MoneyType;
import com.brabevia.game_bot.models.orders.OrderState;
import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.service.GamblePayService;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.UuidUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * STAND-IN for the USDT payment gateway, which is not rebuilt here (a billing host): it answers as the
 * gateway would on order creation - an order number, the address to pay to, the amount and an expiry
 * 30 minutes on - and records the order, which stays unpaid (INIT). Nothing here ever marks it paid.
 */
@Service
public class GamblePayServiceImpl implements GamblePayService {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the L suffix makes the product a long.
     */
    private static final long EXPIRE_MILLIS = 30 * 60 * 1000L;

    @Value("${pay.usdt.address}")
    private String payAddress;

    @Autowired
    private OrderMapper orderMapper;

    /**
     * user is the amount to pay, in USDT.
     */
    @Override
    public OrderCreateResult createOrder(String user, Long userId) throws Exception {
        return createOrder(user, userId, "USDT", null);
    }

    /**
     * The same with the product's name and the merchant's attach data (the pay screens' PayService);
     * the QR code stands as a file id named after the order.
     */
    public OrderCreateResult createOrder(String user, Long userId, String appName, String attach) {
        long now = System.currentTimeMillis();
        // One UUID serves as both the merchant's and the gateway's order number.
        String orderNo = UuidUtils.generateUUID();
        OrderCreateResult result = OrderCreateResult.builder()
                .out_order_no(orderNo)
                .order_no(orderNo)
                .address(payAddress)
                .app_name(appName)
                .attach(attach)
                .cashier_qrcode("qrcode-" + orderNo)
                .currency_type(MoneyType.USDT.name())
                .legal_tender_money(user)
                .order_money(user)
                .pay_money(user)
                .pay_status(OrderState.INIT.name())
                .order_timestamp(String.valueOf(now))
                .expire_time(String.valueOf(now + EXPIRE_MILLIS))
                .build();
        // The whole answer is stored as JSON extra info so OrderModel.toOrderCreateResult can
        // rebuild it; state starts at INIT.
        orderMapper.insert(userId, orderNo, user, MoneyType.USDT.name(), GsonUtils.toJsonString(result), OrderState.INIT.name(), now);
        return result;
    }
}
