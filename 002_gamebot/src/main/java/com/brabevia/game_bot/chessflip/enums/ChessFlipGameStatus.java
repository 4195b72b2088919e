/*
 * Lists the three lifecycle states a chess-flip game can be in.
 */
package com.brabevia.game_bot.chessflip.enums;

/**
 * 游戏状态
 */
public enum ChessFlipGameStatus {
    WAIT,
    RUNNING,
    FINISHED
}
