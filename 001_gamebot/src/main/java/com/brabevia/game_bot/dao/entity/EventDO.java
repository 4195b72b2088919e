package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A queued event; version is bumped after each failed handling.
 */
@Data
public class EventDO {

    private Long id;
    private String uuid;
    private String type;
    /**
     * Held as text here; EventModel carries the same value as the EventStatus enum.
     */
    private String status;
    private String extraInfo;
    private Integer version;
    private Long createTime;
    private Long modifyTime;
}
