/*
 * Checks that transfers are read newest first, filtered by type and capped by a limit, both from
 * the sender's and from the receiver's side.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.MoneyTransferDO;

class MoneyTransferMapperTest extends BotIntegrationTest {

    @Autowired
    private MoneyTransferMapper moneyTransferMapper;

    @Test
    void transfersAreListedNewestFirstFromBothSides() {
        // from is even, between 4400000 and 4579998, and pairs with from + 1 as receiver.
        long from = 4400000 + System.nanoTime() % 90000 * 2;
        moneyTransferMapper.insert(from, from + 1, "100", "98", 1L, "TRANSFER");
        moneyTransferMapper.insert(from, from + 1, "200", "196", 2L, "TRANSFER");
        moneyTransferMapper.insert(from, from + 1, "300", "300", 3L, "RECHARGE");

        List<MoneyTransferDO> sent = moneyTransferMapper.queryByUserIdAndType(from, "TRANSFER", 10);
        // The transfer at time 2 comes before the one at time 1, and the RECHARGE row is filtered
        // out by type.
        assertEquals(List.of("200", "100"), sent.stream().map(MoneyTransferDO::getMoney).toList());
        // real money is stored apart from money, here 196 of 200.
        assertEquals("196", sent.get(0).getRealMoney());
        assertEquals(from + 1, sent.get(0).getBeTransferedUserId());
        assertEquals(List.of("300"), moneyTransferMapper.queryByTransferredUserIdAndType(from + 1, "RECHARGE", 10).stream()
                .map(MoneyTransferDO::getMoney).toList());
        // The limit 1 cuts the receiver's two transfers down to one.
        assertEquals(1, moneyTransferMapper.queryByTransferredUserIdAndType(from + 1, "TRANSFER", 1).size());
    }
}
