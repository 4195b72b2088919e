package com.brabevia.game_bot.models.result;

import lombok.Data;

/**
 * One round of the number game; the drawn number is kept as text.
 */
@Data
public class ShResult {
    /**
     * A string, so compare it as text or parse it before numeric checks.
     */
    private String result;
}
