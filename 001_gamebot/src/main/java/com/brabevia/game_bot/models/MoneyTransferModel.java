/*
 * Carries one transfer between two users: the requested and actual amounts as strings, and a
 * creation time.
 */
package com.brabevia.game_bot.models;

import lombok.Data;

@Data
public class MoneyTransferModel {

    //当前转账用户Id
    private long userId;

    //被转账用户Id
    private long beTransferedUserId;

    //转账金额
    private String money;

    //实际金额
    private String realMoney;

    //转账订单是那个时间生成
    private long createTime;

}
