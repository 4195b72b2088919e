/*
 * MyBatis mapper for payment orders; each @Param name is the placeholder the matching SQL
 * statement binds, and money values travel as strings.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.OrderDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface OrderMapper {

    void insert(@Param("userId") Long userId,
                @Param("orderId") String orderId,
                @Param("money") String money,
                @Param("moneyType") String moneyType,
                @Param("extraInfo") String extraInfo,
                @Param("state") String state,
                @Param("now") Long now);

    /**
     * Returns the affected row count, so zero means nothing was updated for that orderId and
     * userId pair.
     */
    int updateOrderState(@Param("orderId") String orderId, @Param("userId") Long userId, @Param("state") String state);

    OrderDO queryByOrderId(@Param("orderId") String orderId);

    /**
     * Paged by offset and pageSize; totalHistoryCount gives the total needed to work out page
     * counts.
     */
    List<OrderDO> queryHistory(@Param("userId") Long userId, @Param("offset") int offset, @Param("pageSize") int pageSize);

    int totalHistoryCount(@Param("userId") Long userId);
}
