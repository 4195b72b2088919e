/*
 * Stores a typed pre-order with a free-form data string and returns the id that queryById
 * resolves.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.orders.PreOrderModel;
import com.brabevia.game_bot.models.orders.PreOrderType;

public interface PreOrderService {

    Long create(Long userId, PreOrderType type, String data);

    PreOrderModel queryById(Long id);
    }
