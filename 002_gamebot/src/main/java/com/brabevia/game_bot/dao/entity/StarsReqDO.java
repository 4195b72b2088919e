/*
 * Has the same shape as the Premium request row, except that a name field takes the place of
 * reqData; it is a Lombok @Data bean with no logic.
 */
package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * A Telegram Stars purchase request: userId pays, actUserId receives.
 */
@Data
public class StarsReqDO {

    private Long id;
    private String reqId;
    private Integer month;
    private Long userId;
    private Long actUserId;
    private String levelKey;
    private String name;
    private Integer messageId;
    private String status;
    private Integer version;
    private Long createTime;
    private Long modifyTime;
}
