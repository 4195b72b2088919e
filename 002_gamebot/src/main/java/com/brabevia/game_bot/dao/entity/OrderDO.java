package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A payment order; money is a decimal string.
 */
@Data
public class OrderDO {

    private Long id;
    private Long userId;
    private String orderId;
    /**
     * orderId is a string key of its own, kept apart from the numeric row id.
     */
    private String money;
    private String moneyType;
    private String extraInfo;
    private String state;
    private Long createTime;
    private Long modifyTime;
}
