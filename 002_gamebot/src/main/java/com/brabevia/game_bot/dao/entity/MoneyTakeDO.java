package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A withdrawal transfer keyed by its transaction id; txCode 0 means not yet recognized.
 */
@Data
public class MoneyTakeDO {

    private Long id;
    private String txId;
    /**
     * txCode is an Integer, so it can be null as well as 0.
     */
    private Integer txCode;
    private Long userId;
    private String money;
    private String fromAddress;
    private String toAddress;
    private Long createTime;
    private Long modifyTime;
}
