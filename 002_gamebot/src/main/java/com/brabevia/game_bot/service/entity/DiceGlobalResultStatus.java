/*
 * Lists round states; fromCode returns null for null and otherwise needs an exact constant name.
 */
package com.brabevia.game_bot.service.entity;

public enum DiceGlobalResultStatus {
    TO_BE_OPEN,
    CLOSE_BET,
    FINISHED;

    public static DiceGlobalResultStatus fromCode(String code) {
        if (code == null) {
            return null;
        }
        return valueOf(code);
    }
}
