package com.brabevia.game_bot.gomoku.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuScoreDO;

class GomokuScoreMapperTest extends BoardGameMapperTest {

    @Autowired
    private GomokuScoreMapper mapper;

    @Test
    void playersRankByTheScoresWritten() {
        checkScores(mapper, 4510001 + System.nanoTime() % 4000, "White");
    }

    @Test
    void forbidRuleScoresRankApartFromFreeOnes() {
        long low = 4514001 + System.nanoTime() % 2000;
        long high = low + 2000;
        int score = (int) (System.currentTimeMillis() / 1000);
        storeUsers(low, high);
        mapper.insert(low, 1L);
        mapper.insert(high, 1L);
        assertEquals(1, mapper.updateScoreAndBlackCount(high, score + 1, 1));
        assertEquals(1, mapper.updateForbidScoreAndBlackWinCount(low, score + 1, 7, 8));
        assertEquals(1, mapper.updateForbidScoreAndWhiteWinCount(low, score + 1, 9, 10));
        assertEquals(1, mapper.updateForbidScoreAndBlackCount(high, score, 11));
        assertEquals(1, mapper.updateForbidScoreAndWhiteCount(high, score, 12));
        GomokuScoreDO row = mapper.queryScoreInfo(low);
        assertEquals(List.of(0, score + 1, 7, 8, 9, 10), List.of(row.getScore(), row.getForbidScore(),
            row.getForbidBlackWinCount(), row.getForbidBlackTotalCount(), row.getForbidWhiteWinCount(), row.getForbidWhiteTotalCount()));
        assertEquals(List.of(low, high), ownUsers(mapper.queryTopForbidScores(1000), low, high));
        assertTrue(mapper.countPlayersBeforeForbid(high) > mapper.countPlayersBeforeForbid(low));
    }
}
