/*
 * Outcomes of judging a game: forbidden move, wins, ongoing and expiry states.
 */
package com.brabevia.game_bot.gomoku.enums;

public enum GomokuResult {
    FORBIDDEN,
    BLACK_WIN,
    WHITE_WIN,
    EVEN,
    NOT_END,
    WAIT_EXPIRED,
    BLACK_EXPIRED,
    WHITE_EXPIRED
}
