package com.brabevia.game_bot.armychessflip.enums;

/**
 * NOT_END marks a game with no result yet; the three expired values separate a timeout from a real
 * win.
 */
public enum ArmyChessFlipResult {

    // 黑方赢
    BLACK_WIN,

    // 红方赢
    RED_WIN,

    // 平局
    EVEN,

    // 未结束
    NOT_END,

    // 等待超时
    WAIT_EXPIRED,

    // 超时(黑方)
    BLACK_EXPIRED,

    // 超时(红方)
    RED_EXPIRED,


}
