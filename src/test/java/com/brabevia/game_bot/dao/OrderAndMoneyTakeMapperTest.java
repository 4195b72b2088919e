/*
 * Covers the order mapper's lookup by order id and per-user paging, and the withdrawal mapper's
 * unrecognized list, which holds a withdrawal only while its tx code is 0.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;

class OrderAndMoneyTakeMapperTest extends BotIntegrationTest {

    @Autowired
    private OrderMapper orderMapper;

    @Autowired
    private MoneyTakeMapper moneyTakeMapper;

    @Test
    void ordersAreReadByIdAndPagedByUser() {
        // The user id falls in 4820000–4909999 and changes with each run.
        long userId = 4820000 + System.nanoTime() % 90000;
        String orderId = "order-" + System.nanoTime();
        orderMapper.insert(userId, orderId, "12.5", "USDT", "{}", "INIT", 1L);
        assertEquals("INIT", orderMapper.queryByOrderId(orderId).getState());
        assertEquals("12.5", orderMapper.queryHistory(userId, 0, 10).get(0).getMoney());
        // The user has only one order, so starting at 1 gives an empty page.
        assertEquals(0, orderMapper.queryHistory(userId, 1, 10).size());
        assertEquals(1, orderMapper.totalHistoryCount(userId));
    }

    @Test
    void withdrawalsStayUnrecognizedUntilTheirCodeIsSet() {
        long userId = 4830000 + System.nanoTime() % 90000;
        String txId = "tx-" + System.nanoTime();
        // Inserted with tx code 0, which lists it as unrecognized.
        moneyTakeMapper.insert(txId, 0, userId, "10", "from", "to", 1L);
        assertTrue(moneyTakeMapper.listUnrecognizedMoneyTakeOrder().stream().anyMatch(take -> take.getTxId().equals(txId)));
        // Setting the code to 1 takes it off the unrecognized list.
        assertEquals(1, moneyTakeMapper.updateTxCode(txId, 1, 2L));
        assertTrue(moneyTakeMapper.listUnrecognizedMoneyTakeOrder().stream().noneMatch(take -> take.getTxId().equals(txId)));
        // History shows the updated code.
        assertEquals(1, moneyTakeMapper.queryHistory(userId, 0, 10).get(0).getTxCode());
        assertEquals(1, moneyTakeMapper.totalHistoryCount(userId));
    }
}
