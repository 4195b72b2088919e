/*
 * Records a money transfer from one user id to another, storing money and realMoney as strings
 * plus a creation time and type.
 */
package com.brabevia.game_bot.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MoneyTransferMapper {

    void insert(@Param("userId") Long userId, @Param("beTransferredUserId") Long beTransferredUserId,
                @Param("money") String money, @Param("realMoney") String realMoney,
                @Param("createTime") Long createTime, @Param("type") String type);
}
