package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * The drawn result of a game; type is read from the game row.
 */
@Data
public class YcResultDO {

    private Long id;
    private String uuid;
    private String type;
    /**
     * Plain text or json depending on the game; YcResultModel parses it.
     */
    private String result;
    private Long createTime;
    private Long modifyTime;
}
