package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A saved address of a user; defaultAddress is 1 for the default one, else 0.
 */
@Data
public class AddressDO {

    private Long id;
    private Long userId;
    private String address;
    /**
     * An Integer rather than a boolean, so it can also be null when unset.
     */
    private Integer defaultAddress;
    private Long createTime;
    private Long modifyTime;
}
