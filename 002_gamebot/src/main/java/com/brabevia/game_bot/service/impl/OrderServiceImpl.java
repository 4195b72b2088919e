/*
 * Reads payment orders through OrderMapper and turns each OrderDO row into an OrderModel, mapping
 * the stored money type and state names back to their enums. Orders are inserted by
 * GamblePayServiceImpl; this class only reads them.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.OrderMapper;
import com.brabevia.game_bot.dao.entity.OrderDO;
import com.brabevia.game_bot.models.orders.MoneyType;
import com.brabevia.game_bot.models.orders.OrderModel;
import com.brabevia.game_bot.models.orders.OrderState;
import com.brabevia.game_bot.service.OrderService;
import com.brabevia.game_bot.utils.ListUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {

    @Autowired
    private OrderMapper orderMapper;

    @Override
    public OrderModel queryByOrderId(String orderId) {
        // When the mapper finds no row and gives null, convert passes that null on, so callers
        // must check the result.
        return convert(orderMapper.queryByOrderId(orderId));
    }

    @Override
    public List<OrderModel> queryHistory(Long userId, int page, int pageSize) {
        // The offset counts from page 1: page 2 with size 5 skips 5 rows.
        return ListUtils.convert(orderMapper.queryHistory(userId, (page - 1) * pageSize, pageSize), this::convert);
    }

    @Override
    public int totalHistoryCount(Long userId) {
        return orderMapper.totalHistoryCount(userId);
    }

    private OrderModel convert(OrderDO orderDO) {
        if (orderDO == null) {
            return null;
        }
        OrderModel orderModel = new OrderModel();
        orderModel.setId(orderDO.getId());
        orderModel.setUserId(orderDO.getUserId());
        orderModel.setOrderId(orderDO.getOrderId());
        orderModel.setMoney(orderDO.getMoney());
        // Money type may be null in the row and then stays null. State must hold an OrderState
        // name, because valueOf throws IllegalArgumentException on an unknown name.
        orderModel.setMoneyType(orderDO.getMoneyType() == null ? null : MoneyType.valueOf(orderDO.getMoneyType()));
        orderModel.setExtraInfo(orderDO.getExtraInfo());
        orderModel.setState(OrderState.valueOf(orderDO.getState()));
        orderModel.setCreateTime(orderDO.getCreateTime());
        orderModel.setModifyTime(orderDO.getModifyTime());
        return orderModel;
    }
}
