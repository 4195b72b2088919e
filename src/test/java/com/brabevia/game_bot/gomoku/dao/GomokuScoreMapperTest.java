/*
 * Checks the two forbid-rule score writes of GomokuScoreMapper on one freshly inserted score row.
 */
package com.brabevia.game_bot.gomoku.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuScoreDO;

class GomokuScoreMapperTest extends BoardGameMapperTest {

    @Autowired
    private GomokuScoreMapper mapper;

    @Test
    void forbidRuleWinsOfWhiteAndGamesOfBlackAreWritten() {
        long user = 4514001 + System.nanoTime() % 2000;
        storeUsers(user);
        mapper.insert(user, 1L);
        // Writes forbid score 5, white wins 9 and white games 10, touching one row.
        assertEquals(1, mapper.updateForbidScoreAndWhiteWinCount(user, 5, 9, 10));
        // Writes forbid score 6 and black games 11.
        assertEquals(1, mapper.updateForbidScoreAndBlackCount(user, 6, 11));
        GomokuScoreDO row = mapper.queryScoreInfo(user);
        // The score reads 6, not 11, so the second call replaces the first score rather than
        // adding to it; the other three values stay as written.
        assertEquals(List.of(6, 9, 10, 11), List.of(row.getForbidScore(), row.getForbidWhiteWinCount(),
            row.getForbidWhiteTotalCount(), row.getForbidBlackTotalCount()));
    }
}
