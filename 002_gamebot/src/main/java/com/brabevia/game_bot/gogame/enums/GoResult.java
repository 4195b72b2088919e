/*
 * Outcome values for a game; GoExtraInfo.judge returns only NOT_END.
 */
package com.brabevia.game_bot.gogame.enums;

public enum GoResult {
    BLACK_WIN,
    WHITE_WIN,
    EVEN,
    NOT_END,
    WAIT_EXPIRED,
    BLACK_EXPIRED,
    WHITE_EXPIRED
    ;
}
