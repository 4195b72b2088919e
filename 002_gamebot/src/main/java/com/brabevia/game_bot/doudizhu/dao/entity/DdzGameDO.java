package com.brabevia.game_bot.doudizhu.dao.entity;

import lombok.Data;

/**
 * One doudizhu table; extraInfo holds the DdzExtraModel JSON (base call and bottom cards).
 */
@Data
public class DdzGameDO {
    private Long id;
    /**
     * A single user id for the whole table; each seat is stored as its own DdzGameItemDO.
     */
    private Long userId;
    private Long chatId;
    private String status;
    private String extraInfo;
    private Long createTime;
    private Long modifyTime;
}
