package com.brabevia.game_bot.models.result;

import lombok.Data;

/**
 * One fruit machine draw: the name of the symbol hit and how many times it came up.
 */
@Data
public class SgjResult {
    private String name;
    /**
     * Boxed, so it is null when the stored json has no count.
     */
    private Integer count;
}
