package com.brabevia.game_bot.controller.entity;

import lombok.Data;

/**
 * A payment order as the Mini-App shows it, with the address and QR code to pay it.
 */
@Data
public class OrderEntity {

    private String orderId;

    private Long userId;

    private String orderName;

    /**
     * money is a String, so the amount keeps its exact digits with no floating-point rounding.
     */
    private String money;

    private String state;

    private String payAddress;

    private String payImageUrl;

    private Long createTime;

    private Long modifyTime;
}
