package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * How many bets a user placed in one game type.
 */
@Data
public class PlayCountDO {

    /**
     * userId and type together identify the row; count totals that user's bets of that type.
     */
    private Long userId;
    private String type;
    private Long count;
}
