/*
 * Records withdrawal orders by orderId and lets them be listed while unrecognized.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.service.entity.MoneyTakeEntity;

import java.util.List;

public interface MoneyTakeService {
    /**
     * 创建提现单
     */
    void createMoneyTakeOrder(String orderId, Long userId, String payAmount, String address, String params);


    /**
     * Orders returned here are resolved through toSuccess or toFailure, whose booleans report
     * whether the update applied.
     */
    List<MoneyTakeEntity> listUnrecognizedMoneyTakeOrder();

    boolean toSuccess(String orderId);

    boolean toFailure(String orderId);

    List<MoneyTakeEntity> queryHistory(Long userId, int page, int pageSize);

    int totalHistoryCount(Long userId);
    }
