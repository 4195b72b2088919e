package com.brabevia.game_bot.armychessflip.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class ArmyChessFlipScoreMapperTest extends BoardGameMapperTest {

    @Autowired
    private ArmyChessFlipScoreMapper mapper;

    @Test
    void playersRankByTheScoresWritten() {
        checkScores(mapper, 4590001 + System.nanoTime() % 4000, "Red");
    }
}
