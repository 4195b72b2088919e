package com.brabevia.game_bot.service.entity;

import lombok.Data;

/**
 * A withdrawal address of a user; one of them can be the default.
 */
@Data
public class AddressEntity {

    private Long id;

    private Long userId;

    private String address;

    private boolean defaultAddress;

    private Long createTime;

    private Long modifyTime;

    /**
     * Hand-written getter; Lombok names the boolean's getter isDefaultAddress instead.
     */
    public boolean isDefault() {
        return defaultAddress;
    }
}
