/*
 * Game lifecycle state; fromCode maps null to null and otherwise needs an exact constant name.
 */
package com.brabevia.game_bot.service.entity;

public enum GameStatus {
    /**
     * 正在进行
     */
    RUNNING,

    /**
     * 已结束
     */
    FINISHED;

    public static GameStatus fromCode(String code) {
        if (code == null) {
            return null;
        }
        return valueOf(code);
    }
}
