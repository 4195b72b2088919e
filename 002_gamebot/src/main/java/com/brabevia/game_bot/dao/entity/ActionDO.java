package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * The pending command of one user, with its extra info as JSON.
 */
@Data
public class ActionDO {

    private Long id;
    private Long userId;
    private String command;
    /**
     * extraInfo is raw JSON text; whoever reads it parses it.
     */
    private String extraInfo;
    private Long createTime;
    private Long modifyTime;
}
