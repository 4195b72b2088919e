package com.brabevia.game_bot.doudizhu.enums;

/**
 * 叫分状态
 * WAITING 等待叫分
 * FOLLOW 跟注
 * NOT_FOLLOW 不跟注
 */
public enum DdzCallStatus {
    /**
     * Per-player call state during the calling phase, starting at WAITING.
     */
    WAITING, FOLLOW, NOT_FOLLOW;
}
