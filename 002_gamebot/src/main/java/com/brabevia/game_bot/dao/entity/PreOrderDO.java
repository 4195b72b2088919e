package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * Data kept before an order is made; its generated id is handed to the buttons.
 */
@Data
public class PreOrderDO {

    /**
     * This generated id is the value the buttons carry, so it exists only once the row is stored.
     */
    private Long id;
    private Long userId;
    private String type;
    private String data;
    private Long createTime;
    private Long modifyTime;
}
