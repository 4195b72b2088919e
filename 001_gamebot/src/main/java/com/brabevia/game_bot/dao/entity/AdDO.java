package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * An ad link per type; a null expireTime never expires.
 */
@Data
public class AdDO {

    private Long id;
    private String type;
    private String link;
    /**
     * Readers compare this with the current time; null is kept as never expiring.
     */
    private Long expireTime;
    private Long createTime;
    private Long modifyTime;
}
