/*
 * Drives two consecutive negative-numbered rounds through statuses named uniquely for this run, so
 * history and counts see only this test's rows. Every status update names the status it expects to
 * find and changes nothing otherwise. History comes back with the higher round number first.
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
import com.brabevia.game_bot.dao.entity.DiceGlobalResultDO;

class DiceGlobalResultMapperTest extends BotIntegrationTest {

    @Autowired
    private DiceGlobalResultMapper mapper;

    @Test
    void roundsMoveOnOnlyFromTheStatusReadAndArePagedByNumber() {
        // negative round numbers are never the latest round, so the program's own rounds go on as before
        int first = -(int) (System.nanoTime() % 1_000_000_000) - 10;
        // Run-specific status names keep other rows out of the status counts and history queries.
        String open = "O" + System.nanoTime() % 1_000_000_000_000L;
        String shown = "S" + System.nanoTime() % 1_000_000_000_000L;
        mapper.insert(first, open, 100L, 1L);
        mapper.insert(first + 1, open, 200L, 1L);
        // A round number can be inserted only once.
        assertThrows(DuplicateKeyException.class, () -> mapper.insert(first, open, 300L, 1L));
        DiceGlobalResultDO a = mapper.queryResultByNumber(first);
        DiceGlobalResultDO b = mapper.queryResultByNumber(first + 1);
        assertEquals(100L, mapper.queryResult(a.getId()).getOpenTime());
        // Both new rounds are still unfinished, as their status is not FINISHED.
        assertEquals(List.of(first, first + 1), own(mapper.queryUnFinishedResults("FINISHED"), first));
        // Real rounds may have higher numbers, so the latest round is only checked to be at least
        // first + 1.
        assertTrue(mapper.queryLatestResults(1).get(0).getNumber() >= first + 1);
        // The row holds the open status, not the FINISHED the call expects, so nothing changes;
        // the next call names open and succeeds.
        assertEquals(0, mapper.updateStatus(a.getId(), shown, "FINISHED", 2L));
        assertEquals(1, mapper.updateStatus(a.getId(), shown, open, 2L));
        assertEquals(1, mapper.updateStatus(b.getId(), shown, open, 2L));
        assertEquals(1, mapper.updateResult(a.getId(), "[4,5,6]", 3L));
        assertEquals("[4,5,6]", mapper.queryResult(a.getId()).getResult());
        // Exactly 2, because no other row carries this run's shown status.
        assertEquals(2, mapper.totalHistoryCount(shown));
        // Page offset 0 with size 1 gives first + 1 and offset 1 gives first, so history is
        // ordered by number, highest first.
        assertEquals(List.of(first + 1), own(mapper.queryHistory(shown, 0, 1), first));
        assertEquals(List.of(first), own(mapper.queryHistory(shown, 1, 1), first));
        // Both rounds leave the shown status for FINISHED, and neither is listed as unfinished
        // afterwards.
        assertEquals(1, mapper.updateStatus(a.getId(), "FINISHED", shown, 4L));
        assertEquals(1, mapper.updateStatus(b.getId(), "FINISHED", shown, 4L));
        assertEquals(List.of(), own(mapper.queryUnFinishedResults("FINISHED"), first));
    }

    /**
     * Keeps only this test's two round numbers, in the order of the rows.
     */
    private static List<Integer> own(List<DiceGlobalResultDO> rows, int first) {
        return rows.stream().map(DiceGlobalResultDO::getNumber).filter(n -> n == first || n == first + 1).toList();
    }
}
