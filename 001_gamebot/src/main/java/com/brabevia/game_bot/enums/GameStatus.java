/*
 * Game lifecycle states, each carrying a numeric index. fromCode finds a state by its constant
 * name.
 */
package com.brabevia.game_bot.enums;

import org.apache.commons.lang3.StringUtils;

public enum GameStatus {
    WAIT(0),//等待中
    RUNNING(1), //游戏中
    FINISHED(2), //结束
    ;

    private int index;

    GameStatus(int index) {
        this.index = index;
    }

    /**
     * Matches the name case-insensitively, so "running" gives RUNNING. Blank or unknown text gives
     * null, and digits are not read as the index.
     */
    public static GameStatus fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (GameStatus value : GameStatus.values()) {
            if (StringUtils.equalsIgnoreCase(value.name(), code)) {
                return value;
            }
        }
        return null;
    }

    public int getIndex() {
        return index;
    }
}
