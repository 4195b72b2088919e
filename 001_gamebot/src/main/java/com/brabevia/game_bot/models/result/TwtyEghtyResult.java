package com.brabevia.game_bot.models.result;

import java.util.List;

import lombok.Data;

/**
 * One round of the 28 game: three numbers, their sum and the outcome names the sum hits.
 */
@Data
public class TwtyEghtyResult {
    /**
     * Primitive ints read as 0 when the json lacks them, unlike boxed fields.
     */
    private int num1;
    private int num2;
    private int num3;
    private int sum;
    private List<String> results;
}
