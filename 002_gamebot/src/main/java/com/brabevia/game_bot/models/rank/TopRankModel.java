package com.brabevia.game_bot.models.rank;

import lombok.Data;

/**
 * The three top balances of the ranking at one moment.
 */
@Data
public class TopRankModel {

    private Long id;

    /**
     * Balances are kept as strings, highest first, like other money values here.
     */
    private String topOne;

    private String topTwo;

    private String topThree;

    private Long createTime;
}
