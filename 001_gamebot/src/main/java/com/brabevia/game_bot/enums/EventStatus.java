/*
 * Two event states, waiting and running, with no code or lookup attached.
 */
package com.brabevia.game_bot.enums;

public enum EventStatus {
    /**
     * 等待
     */
    WAIT,
    /**
     * 运行中
     */
    RUNNING,
    ;

}
