/*
 * Carries one queued event, holding its status as an EventStatus enum rather than plain text.
 */
package com.brabevia.game_bot.models;

import com.brabevia.game_bot.enums.EventStatus;

import lombok.Data;

@Data
public class EventModel {

    private Long id;

    private String uuid;

    private String type;

    private EventStatus status;

    private String extraInfo;

    private Integer version;
}
