package com.brabevia.game_bot.dao.entity;

import lombok.Data;

/**
 * One transfer between two users; money is the amount asked, realMoney the amount moved.
 */
@Data
public class MoneyTransferDO {

    private Long id;
    private Long userId;
    private Long beTransferedUserId;
    private String money;
    /**
     * Use realMoney, not money, when summing what actually moved between accounts.
     */
    private String realMoney;
    private String type;
    private Long createTime;
}
