package com.brabevia.game_bot.gogame.enums;

/**
 * Lifecycle of a game, from waiting for an opponent through to finished.
 */
public enum GoGameStatus {
    // 等对手
    WAIT,
    // 游戏中
    RUNNING,
    // 游戏结束
    FINISHED
    ;
}
