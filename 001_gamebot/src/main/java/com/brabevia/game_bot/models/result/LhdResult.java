package com.brabevia.game_bot.models.result;

import lombok.Data;

/**
 * One round of dragon and tiger: the card each side drew and the outcome name.
 */
@Data
public class LhdResult {
    /**
     * All three are plain text, read straight from the stored json.
     */
    private String dragon;
    private String tiger;
    private String result;
}
