/*
 * Holds one setting as a text key and value, with row id and timestamps.
 */
package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A key/value config row.
 */
@Data
public class SysConfigDO {

    private Long id;
    private String key;
    private String value;
    private Long createTime;
    private Long modifyTime;
}
