/*
 * Runs BoardGameMapperTest's shared checkScores against ReversiScoreMapper, with a user id varied
 * per run by nanoTime inside a range of its own.
 */
package com.brabevia.game_bot.reversi.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class ReversiScoreMapperTest extends BoardGameMapperTest {

    @Autowired
    private ReversiScoreMapper mapper;

    @Test
    void playersRankByTheScoresWritten() {
        checkScores(mapper, 4560001 + System.nanoTime() % 4000, "White");
    }
}
