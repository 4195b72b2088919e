package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.DiceDO;

class DiceMapperTest extends BotIntegrationTest {

    @Autowired
    private DiceMapper mapper;

    @Test
    void aUsersSettledRollsArePagedNewestFirst() {
        long user = 4598001 + System.nanoTime() % 400;
        String game = "dice-" + System.nanoTime();
        int before = mapper.totalHistoryCount(String.valueOf(user), "FINISHED");
        mapper.insert(game + "a", user, "RUNNING", 1L);
        mapper.insert(game + "b", user, "RUNNING", 2L);
        assertThrows(DuplicateKeyException.class, () -> mapper.insert(game + "a", user, "RUNNING", 3L));
        assertEquals(1, mapper.updateChoose(game + "a", "{\"big\":1}", 3L));
        assertEquals(1, mapper.updateStatusAndResult(game + "a", "FINISHED", "2", "{\"big\":2}", "[6]", "1", 4L));
        assertEquals(1, mapper.updateStatusAndResult(game + "b", "FINISHED", "0", "{}", "[1]", "", 5L));
        DiceDO a = mapper.queryDice(game + "a");
        assertEquals(List.of("FINISHED", "2", "{\"big\":2}", "[6]", "1"),
            List.of(a.getStatus(), a.getWin(), a.getBetInfo(), a.getOutCome(), a.getMatchBetIds()));
        assertEquals(before + 2, mapper.totalHistoryCount(String.valueOf(user), "FINISHED"));
        assertEquals(game + "b", mapper.queryHistory(String.valueOf(user), "FINISHED", 0, 1).get(0).getGameId());
        assertEquals(game + "a", mapper.queryHistory(String.valueOf(user), "FINISHED", 1, 1).get(0).getGameId());
    }
}
