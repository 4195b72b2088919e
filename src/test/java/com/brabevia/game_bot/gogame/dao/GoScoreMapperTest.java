/*
 * Runs BoardGameMapperTest's shared checkScores against GoScoreMapper, with a user id varied per
 * run by nanoTime inside a range of its own.
 */
package com.brabevia.game_bot.gogame.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class GoScoreMapperTest extends BoardGameMapperTest {

    @Autowired
    private GoScoreMapper mapper;

    @Test
    void playersRankByTheScoresWritten() {
        checkScores(mapper, 4570001 + System.nanoTime() % 4000, "White");
    }
}
