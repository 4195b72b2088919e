/*
 * Enumerates the outcome values a chess-flip game can record, including NOT_END.
 */
package com.brabevia.game_bot.chessflip.enums;

/**
 * 游戏结果
 */
public enum ChessFlipResult {
    BLACK_WIN,
    RED_WIN,
    EVEN,
    NOT_END,
    // 以下三个专属于超时情况
    WAIT_EXPIRED,
    BLACK_EXPIRED,
    RED_EXPIRED
}
