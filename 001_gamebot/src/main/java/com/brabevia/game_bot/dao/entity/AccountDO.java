package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * One account row per user; money columns hold integer strings.
 */
@Data
public class AccountDO {

    private Long id;
    private Long userId;
    /**
     * 余额
     */
    private String cash;
    /**
     * 储蓄
     */
    private String deposit;
    /**
     * 冻结资金
     */
    private String frozen;
    /**
     * Like the other money columns, redPack is text, so parse it before doing any arithmetic.
     */
    private String redPack;
    private Long createTime;
    private Long modifyTime;
}
