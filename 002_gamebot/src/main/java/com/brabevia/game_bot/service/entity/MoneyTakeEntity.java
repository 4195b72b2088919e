package com.brabevia.game_bot.service.entity;

import lombok.Data;

/**
 * A USDT withdrawal: its transaction id and code (0 while not yet recognized), amount and addresses.
 */
@Data
public class MoneyTakeEntity {

    private Long id;

    private String txId;

    /**
     * 0 unrecognized, 1 succeeded, -1 failed, as MoneyTakeServiceImpl writes them.
     */
    private Integer txCode;

    private Long userId;

    private String money;

    private String fromAddress;

    private String toAddress;

    private Long createTime;

    private Long modifyTime;
}
