package com.brabevia.game_bot.armychessflip.enums;

/**
 * 等待 --> 进行 --> 结束
 **/
public enum ArmyChessFlipGameStatus {

    // 等待
    WAIT,

    // 进行中
    RUNNING,

    // 已结束
    FINISHED,

    /**
     * The order follows the lifecycle WAIT, RUNNING, FINISHED.
     */
    ;

}
