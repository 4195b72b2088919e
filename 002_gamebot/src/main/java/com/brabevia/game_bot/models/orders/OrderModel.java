package com.brabevia.game_bot.models.orders;

import com.brabevia.game_bot.models.pay.OrderCreateResult;
import com.brabevia.game_bot.utils.GsonUtils;

import lombok.Data;

/**
 * A payment order of a user; its extra info keeps what the payment gateway answered when the order was
 * created (address, QR code, expiry).
 */
@Data
public class OrderModel {

    private Long id;

    private Long userId;

    private String orderId;

    private String money;

    private MoneyType moneyType;

    private String extraInfo;

    private OrderState state;

    private Long createTime;

    private Long modifyTime;

    public OrderCreateResult toOrderCreateResult() {
        // Parses extraInfo as the gateway's creation answer; works only while extraInfo holds that
        // JSON, as GamblePayServiceImpl stores it.
        return GsonUtils.fromJson(OrderCreateResult.class, extraInfo);
    }
}
