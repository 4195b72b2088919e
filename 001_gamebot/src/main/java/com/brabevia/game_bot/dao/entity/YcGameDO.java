package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * One user's bet in a game; version guards concurrent updates.
 */
@Data
public class YcGameDO {

    private Long id;
    private Long userId;
    private String uuid;
    private Integer version;
    private String choose;
    /**
     * Text like the account money columns, so parse it before doing arithmetic.
     */
    private String betCash;
    private String stage;
    private String resultStatus;
    private String moneyTransfer;
    private String extraInfo;
    private Long createTime;
    private Long modifyTime;
}
