package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * Totals of a bot over its latest finished bets.
 */
@Data
public class BotCountDO {

    /**
     * Both counts are boxed Longs, so check them for null before doing arithmetic.
     */
    private Long totalCount;
    private Long winCount;
}
