/*
 * Outcome values for a game: won, lost, or expired while waiting.
 */
package com.brabevia.game_bot.doudizhu.enums;

public enum DdzResult {
    WIN, LOSE, WAIT_EXPIRED;
}
