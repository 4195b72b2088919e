package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A single-player dice game; betInfo, outCome and matchBetIds hold JSON.
 */
@Data
public class DiceDO {

    private Long id;
    private String gameId;
    private Long userId;
    private String status;
    private String win;
    /**
     * These JSON fields are plain strings; callers parse and serialize them themselves.
     */
    private String betInfo;
    private String outCome;
    private String matchBetIds;
    private Long createTime;
    private Long modifyTime;
}
