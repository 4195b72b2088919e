package com.brabevia.game_bot.models.attach;

import lombok.Data;

/**
 * An attachment record: a file name under a generated id.
 */
@Data
public class AttachModel {

    /**
     * Generated id under which the file name is kept.
     */
    private Long id;

    private String fileName;

    private Long createTime;

    private Long modifyTime;
}
