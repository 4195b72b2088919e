/*
 * Reversi outcomes: a win, a draw, still running, or one of three expiries.
 */
package com.brabevia.game_bot.reversi.enums;

public enum ReversiResult {
    BLACK_WIN,
    WHITE_WIN,
    EVEN,
    NOT_END,
    WAIT_EXPIRED,
    BLACK_EXPIRED,
    WHITE_EXPIRED,
}
