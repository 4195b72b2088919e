package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A red pack; redPack is the amount left, originalRedPack the amount it started with.
 */
@Data
public class RedPackDO {

    private Long id;
    private Long userId;
    private String uuid;
    /**
     * originalRedPack minus redPack is the amount already claimed.
     */
    private String redPack;
    private String originalRedPack;
    private Integer total;
    private String mode;
    private String lang;
    private Long chatId;
    private Integer messageId;
    private Long createTime;
    private Long modifyTime;
}
