package com.brabevia.game_bot.chessflip.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class ChessFlipScoreMapperTest extends BoardGameMapperTest {

    @Autowired
    private ChessFlipScoreMapper mapper;

    @Test
    void playersRankByTheScoresWritten() {
        checkScores(mapper, 4580001 + System.nanoTime() % 4000, "Red");
    }
}
