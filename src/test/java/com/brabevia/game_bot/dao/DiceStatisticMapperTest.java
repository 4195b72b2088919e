/*
 * Checks that initialising a user's statistics a second time keeps totals written after the first,
 * for both statistics mappers, reading them back as count, win count, total bet and win bet.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.DiceStatisticDO;

/** The per-user statistics of dice rolls and of global dice bets: two alike XML files on two tables. */
class DiceStatisticMapperTest extends BotIntegrationTest {

    @Autowired
    private DiceStatisticMapper diceStatisticMapper;

    @Autowired
    private DiceGlobalStatisticMapper diceGlobalStatisticMapper;

    @Test
    void aSecondInitKeepsTheTotalsWritten() {
        // The user id falls in 4598801–4599200 and changes with each run.
        long user = 4598801 + System.nanoTime() % 400;
        diceStatisticMapper.initStatistics(user);
        assertEquals(1, diceStatisticMapper.updateInfo(user, 3, 1, "30", "12"));
        // The second init leaves the updated row as it is, rather than resetting it to zero.
        diceStatisticMapper.initStatistics(user);
        assertEquals(List.of(3, 1, "30", "12"), totals(diceStatisticMapper.queryStatistics(user)));
        diceGlobalStatisticMapper.initStatistics(user);
        assertEquals(1, diceGlobalStatisticMapper.updateInfo(user, 5, 2, "50", "0.5"));
        diceGlobalStatisticMapper.initStatistics(user);
        // The global mapper returns the same entity type, so one helper reads totals from both
        // tables.
        assertEquals(List.of(5, 2, "50", "0.5"), totals(diceGlobalStatisticMapper.queryStatistics(user)));
    }

    /**
     * The order is total count, win count, total bet, win bet, matching the order of updateInfo's
     * arguments.
     */
    private static List<Object> totals(DiceStatisticDO row) {
        return List.of(row.getTotalCount(), row.getWinCount(), row.getTotalBet(), row.getWinBet());
    }
}
