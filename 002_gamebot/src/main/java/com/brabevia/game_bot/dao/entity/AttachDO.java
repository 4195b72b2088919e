package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * An attachment record; its id is generated on insert.
 */
@Data
public class AttachDO {

    /**
     * id stays null until the insert fills it in.
     */
    private Long id;
    private String fileName;
    private Long createTime;
    private Long modifyTime;
}
