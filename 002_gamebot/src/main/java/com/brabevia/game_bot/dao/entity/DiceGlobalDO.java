package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * One user's bet in a global dice round; betInfo and matchBetIds hold JSON.
 */
@Data
public class DiceGlobalDO {

    private Long id;
    /**
     * number is an int, so an unset value reads 0 rather than null.
     */
    private int number;
    private Long userId;
    private String status;
    private String win;
    private String betInfo;
    private String matchBetIds;
    private Long createTime;
    private Long modifyTime;
}
