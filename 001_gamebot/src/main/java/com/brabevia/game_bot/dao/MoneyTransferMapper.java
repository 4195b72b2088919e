/*
 * MyBatis mapper for money transfer records between a user and a transferred-to user, storing
 * money and realMoney Strings with a create time and a type. Records can be listed from either
 * side of the transfer, filtered by type and capped by a limit.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.MoneyTransferDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MoneyTransferMapper {

    void insert(@Param("userId") Long userId, @Param("beTransferredUserId") Long beTransferredUserId, @Param("money") String money, @Param("realMoney") String realMoney, @Param("createTime") Long createTime, @Param("type") String type);

    List<MoneyTransferDO> queryByUserIdAndType(@Param("userId") long userId, @Param("type")String type, @Param("limit") int limit);

    List<MoneyTransferDO> queryByTransferredUserIdAndType(@Param("userId") long userId, @Param("type")String type, @Param("limit") int limit);

}
