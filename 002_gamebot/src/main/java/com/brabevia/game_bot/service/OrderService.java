package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.orders.OrderModel;

import java.util.List;

/**
 * The payment orders of users: one by its id, and each user's orders newest first, page by page (from 1).
 */
public interface OrderService {

    OrderModel queryByOrderId(String orderId);

    /**
     * page starts at 1; the implementation skips (page - 1) * pageSize rows.
     */
    List<OrderModel> queryHistory(Long userId, int page, int pageSize);

    int totalHistoryCount(Long userId);
}
