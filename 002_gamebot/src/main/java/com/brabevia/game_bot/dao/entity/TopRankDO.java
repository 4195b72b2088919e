package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A snapshot of the three top entries of the ranking.
 */
@Data
public class TopRankDO {

    private Long id;
    /**
     * The places run in order, first in topOne. There is no modifyTime column.
     */
    private String topOne;
    private String topTwo;
    private String topThree;
    private Long createTime;
}
