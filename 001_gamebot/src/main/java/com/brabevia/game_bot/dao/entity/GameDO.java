package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * One group game; endPageRefresh counts how often its end page was refreshed, deleted marks a game whose message is gone.
 */
@Data
public class GameDO {

    private Long id;
    private Long userId;
    private String type;
    private String uuid;
    private String status;
    private Integer participants;
    private String extraInfo;
    private Long chatId;
    private Integer messageId;
    /**
     * A count here, while GameModel keeps only a boolean for it.
     */
    private Integer endPageRefresh;
    private Integer deleted;
    /**
     * Text here; GameModel carries it as a Locale.
     */
    private String lang;
    private Long createTime;
    private Long modifyTime;
}
