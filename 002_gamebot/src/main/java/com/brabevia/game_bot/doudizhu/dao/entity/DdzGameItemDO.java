package com.brabevia.game_bot.doudizhu.dao.entity;

import lombok.Data;

/**
 * One seat of a doudizhu table; cards holds the hand as JSON.
 */
@Data
public class DdzGameItemDO {
    private Long id;
    private Long gameId;
    private Long userId;
    private String role;
    private String callStatus;
    /**
     * A primitive int, so a seat that has not bet reads as 0, never null.
     */
    private int betScore;
    private String result;
    private String cards;
    private Long createTime;
    private Long modifyTime;
}
