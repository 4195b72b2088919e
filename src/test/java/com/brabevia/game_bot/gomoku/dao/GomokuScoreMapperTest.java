package com.brabevia.game_bot.gomoku.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuScoreDO;

class GomokuScoreMapperTest extends BotIntegrationTest {

    @Autowired
    private GomokuScoreMapper mapper;

    @Test
    void freeAndForbidScoresRankApart() {
        long low = 4510001 + System.nanoTime() % 5000;
        long high = low + 5000;
        int score = (int) (System.currentTimeMillis() / 1000);
        mapper.insert(low, 1L);
        mapper.insert(high, 1L);
        assertEquals(1, mapper.updateScoreAndBlackWinCount(high, score + 1, 1, 2));
        assertEquals(1, mapper.updateScoreAndWhiteWinCount(high, score + 1, 3, 4));
        assertEquals(1, mapper.updateScoreAndBlackCount(low, score, 5));
        assertEquals(1, mapper.updateScoreAndWhiteCount(low, score, 6));
        assertEquals(1, mapper.updateForbidScoreAndBlackWinCount(low, score + 1, 7, 8));
        assertEquals(1, mapper.updateForbidScoreAndWhiteWinCount(low, score + 1, 9, 10));
        assertEquals(1, mapper.updateForbidScoreAndBlackCount(high, score, 11));
        assertEquals(1, mapper.updateForbidScoreAndWhiteCount(high, score, 12));
        GomokuScoreDO row = mapper.queryScoreInfo(low);
        assertEquals(List.of(score, 5, 6, score + 1, 7, 8, 9, 10), List.of(row.getScore(), row.getBlackTotalCount(),
            row.getWhiteTotalCount(), row.getForbidScore(), row.getForbidBlackWinCount(), row.getForbidBlackTotalCount(),
            row.getForbidWhiteWinCount(), row.getForbidWhiteTotalCount()));
        assertEquals(List.of(high, low), own(mapper.queryTopScores(1000), low, high));
        assertEquals(List.of(low, high), own(mapper.queryTopForbidScores(1000), low, high));
        assertTrue(mapper.countPlayersBeforeFree(low) > mapper.countPlayersBeforeFree(high));
        assertTrue(mapper.countPlayersBeforeForbid(high) > mapper.countPlayersBeforeForbid(low));
    }

    private static List<Long> own(List<GomokuScoreDO> rows, long... users) {
        List<Long> mine = java.util.Arrays.stream(users).boxed().toList();
        return rows.stream().map(GomokuScoreDO::getUserId).filter(mine::contains).toList();
    }
}
