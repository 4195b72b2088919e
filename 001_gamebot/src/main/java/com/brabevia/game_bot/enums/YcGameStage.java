package com.brabevia.game_bot.enums;

/**
 * Stages are listed in round order: betting, break, draw, draw finished.
 */
public enum YcGameStage {
    BET,//下注
    BET_FINISH,  //休息
    CHOOSE,//开奖
    CHOOSE_FINISH ,//开奖结束
    ;
}
