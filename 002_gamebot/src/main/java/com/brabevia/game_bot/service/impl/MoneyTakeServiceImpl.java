/*
 * Records USDT withdrawals through MoneyTakeMapper and moves each one from code 0 to 1 or -1 by
 * its transaction id. A withdrawal is inserted with code 0. listUnrecognizedMoneyTakeOrder returns
 * the rows the mapper reports as still unrecognized, and toSuccess or toFailure then write the
 * final code and stamp the modify time. Rows leave the mapper as MoneyTakeDO and reach callers as
 * MoneyTakeEntity through the private convert.
 */
package com.brabevia.game_bot.service.impl;

import com.brabevia.game_bot.dao.MoneyTakeMapper;
import com.brabevia.game_bot.dao.entity.MoneyTakeDO;
import com.brabevia.game_bot.service.MoneyTakeService;
import com.brabevia.game_bot.service.entity.MoneyTakeEntity;
import com.brabevia.game_bot.utils.ListUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * USDT withdrawals, recorded under their transaction id with code 0 until the chain recognizes them
 * (1 done, -1 failed).
 */
@Service
public class MoneyTakeServiceImpl implements MoneyTakeService {

    /**
     * The txCode values this class writes; every new withdrawal starts at UNRECOGNIZED, and only
     * toSuccess and toFailure move it on.
     */
    private static final int UNRECOGNIZED = 0;
    private static final int SUCCESS = 1;
    private static final int FAILURE = -1;

    @Autowired
    private MoneyTakeMapper moneyTakeMapper;

    /**
     * params is the address the money is sent from.
     */
    @Override
    public void createMoneyTakeOrder(String orderId, Long userId, String payAmount, String address, String params) {
        // orderId is stored as the tx id, and params then address go in the mapper's from and to
        // slots, matching the entity's fromAddress and toAddress.
        moneyTakeMapper.insert(orderId, UNRECOGNIZED, userId, payAmount, params, address, System.currentTimeMillis());
    }

    @Override
    public List<MoneyTakeEntity> listUnrecognizedMoneyTakeOrder() {
        return ListUtils.convert(moneyTakeMapper.listUnrecognizedMoneyTakeOrder(), this::convert);
    }

    @Override
    public boolean toSuccess(String orderId) {
        // True only when the mapper reports at least one row changed, so an unknown orderId gives
        // false rather than an exception.
        return moneyTakeMapper.updateTxCode(orderId, SUCCESS, System.currentTimeMillis()) > 0;
    }

    @Override
    public boolean toFailure(String orderId) {
        return moneyTakeMapper.updateTxCode(orderId, FAILURE, System.currentTimeMillis()) > 0;
    }

    @Override
    public List<MoneyTakeEntity> queryHistory(Long userId, int page, int pageSize) {
        // Pages start at 1: page 1 with size 10 gives offset 0, and page 3 gives offset 20; page 0
        // would give a negative offset.
        return ListUtils.convert(moneyTakeMapper.queryHistory(userId, (page - 1) * pageSize, pageSize), this::convert);
    }

    @Override
    public int totalHistoryCount(Long userId) {
        return moneyTakeMapper.totalHistoryCount(userId);
    }

    /**
     * Copies each field by hand, so a new column needs a line here too.
     */
    private MoneyTakeEntity convert(MoneyTakeDO moneyTakeDO) {
        MoneyTakeEntity entity = new MoneyTakeEntity();
        entity.setId(moneyTakeDO.getId());
        entity.setTxId(moneyTakeDO.getTxId());
        entity.setTxCode(moneyTakeDO.getTxCode());
        entity.setUserId(moneyTakeDO.getUserId());
        entity.setMoney(moneyTakeDO.getMoney());
        entity.setFromAddress(moneyTakeDO.getFromAddress());
        entity.setToAddress(moneyTakeDO.getToAddress());
        entity.setCreateTime(moneyTakeDO.getCreateTime());
        entity.setModifyTime(moneyTakeDO.getModifyTime());
        return entity;
    }
}
