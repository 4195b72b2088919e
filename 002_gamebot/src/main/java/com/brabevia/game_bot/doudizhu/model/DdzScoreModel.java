/*
 * Lombok data bean; score is a primitive int, so it reads 0 when unset.
 */
package com.brabevia.game_bot.doudizhu.model;

import lombok.Data;

/**
 * 斗地主玩家积分.
 */
@Data
public class DdzScoreModel {
    private Long id;
    private Long userId;
    private int score;
    private Long createTime;
    private Long modifyTime;
}
