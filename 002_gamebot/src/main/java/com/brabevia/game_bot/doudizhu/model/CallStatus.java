package com.brabevia.game_bot.doudizhu.model;

/**
 * 叫分的几个阶段.
 */
public enum  CallStatus {
    /**等待叫分 */ WAIT_CALL,
}
