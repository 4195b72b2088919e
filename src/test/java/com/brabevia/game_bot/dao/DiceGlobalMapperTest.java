/*
 * Follows one global dice round through the bet mapper and the result mapper. Two users join, one
 * chooses, the round's outcome is stored, both bets settle, and each query is checked as the round
 * goes. Rows are tied to a negative round number and a narrow user range. At the end the round's
 * result row is moved from OPENED to FINISHED, so it no longer shows up as unfinished.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.DiceGlobalDO;
import com.brabevia.game_bot.dao.entity.DiceGlobalFullDO;

class DiceGlobalMapperTest extends BotIntegrationTest {

    @Autowired
    private DiceGlobalMapper mapper;

    @Autowired
    private DiceGlobalResultMapper resultMapper;

    @Test
    void betsOfARoundCarryItsOutcomeAndLeaveTheUnsettledListWhenFinished() {
        // a negative round number is never the latest round, so the program's own rounds go on as before
        int number = -(int) (System.nanoTime() % 1_000_000_000) - 1;
        // Users fall in 4598401–4598800; user + 1 is used too.
        long user = 4598401 + System.nanoTime() % 400;
        String userId = String.valueOf(user);
        // Counted first, because earlier runs may already have settled bets for the same user id.
        int settled = mapper.totalHistoryCount(userId, "FINISHED");
        mapper.insert(number, user, "RUNNING", 1L);
        mapper.insert(number, user + 1, "RUNNING", 2L);
        // A second bet by the same user in the same round breaks the unique key.
        assertThrows(DuplicateKeyException.class, () -> mapper.insert(number, user, "RUNNING", 3L));
        assertEquals(1, mapper.updateChoose(number, user, "{\"1\":2}", 4L));
        // user + 2 has no bet in this round, so no row is updated.
        assertEquals(0, mapper.updateChoose(number, user + 2, "{\"1\":2}", 4L));
        // With cutoff 2, only the bet written at time 1 is listed; user + 1's, written at 2, is
        // not, even though the first bet was updated at time 4.
        assertEquals(List.of(user), unsettled(number, 2L));
        resultMapper.insert(number, "OPENED", 10L, 1L);
        // The result row is found by round number, and then its outcome is stored.
        resultMapper.updateResult(resultMapper.queryResultByNumber(number).getId(), "[1,2,3]", 5L);
        // Arguments after the status: win, bet info, matched bet ids, then time; the second user
        // settles with no win and empty bet info.
        assertEquals(1, mapper.updateStatus(number, user, "FINISHED", "5", "{\"1\":2}", "7", 6L));
        assertEquals(1, mapper.updateStatus(number, user + 1, "FINISHED", "0", "{}", "", 6L));
        List<DiceGlobalFullDO> round = mapper.listDiceGlobal(number);
        assertEquals(List.of(user, user + 1), round.stream().map(DiceGlobalDO::getUserId).toList());
        // listDiceGlobal joins the round's stored outcome onto every bet.
        assertTrue(round.stream().allMatch(bet -> "[1,2,3]".equals(bet.getOutCome())));
        DiceGlobalDO bet = mapper.queryGlobalDice(user, number);
        assertEquals(List.of("5", "{\"1\":2}", "7"), List.of(bet.getWin(), bet.getBetInfo(), bet.getMatchBetIds()));
        // Exactly one more finished bet for this user than before the test.
        assertEquals(settled + 1, mapper.totalHistoryCount(userId, "FINISHED"));
        assertEquals(number, mapper.queryHistory(userId, "FINISHED", 0, 1).get(0).getNumber());
        // Once both bets are FINISHED, none of this round's bets is unsettled, even with the late
        // cutoff 10.
        assertEquals(List.of(), unsettled(number, 10L));
        resultMapper.updateStatus(resultMapper.queryResultByNumber(number).getId(), "FINISHED", "OPENED", 7L);
    }

    /**
     * Keeps only this round's bets from the unfinished list and returns their user ids in list
     * order.
     */
    private List<Long> unsettled(int number, long beforeTime) {
        return mapper.listUnFinishedDiceGlobal("FINISHED", beforeTime).stream()
            .filter(bet -> bet.getNumber() == number).map(DiceGlobalDO::getUserId).toList();
    }
}
