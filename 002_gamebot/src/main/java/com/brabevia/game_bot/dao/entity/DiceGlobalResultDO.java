package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * One global dice round; result holds the rolled values as JSON.
 */
@Data
public class DiceGlobalResultDO {

    private Long id;
    private int number;
    private String status;
    private String result;
    /**
     * openTime is a Long and may be null, unlike the int number.
     */
    private Long openTime;
    private Long createTime;
    private Long modifyTime;
}
