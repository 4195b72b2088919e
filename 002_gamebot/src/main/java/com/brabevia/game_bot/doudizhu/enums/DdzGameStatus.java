/*
 * Status values for a table: awaiting players, score calling, in play, finished.
 */
package com.brabevia.game_bot.doudizhu.enums;

public enum DdzGameStatus {
    /**
     * 等待人员加入
     */
    WAIT,
    /**
     * 等待叫分
     */
    CALL,
    /**
     * 游戏中
     */
    RUNNING,
    /**
     * 游戏结束
     */
    FINISHED
}
