/*
 * Three game states: waiting, running and finished.
 */
package com.brabevia.game_bot.gomoku.enums;

public enum GameStatus {
    WAIT,
    RUNNING,
    FINISHED
}
