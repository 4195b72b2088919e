package com.brabevia.game_bot.reversi.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class ReversiGameMapperTest extends BoardGameMapperTest {

    @Autowired
    private ReversiGameMapper mapper;

    @Test
    void aGameChangesOnlyFromTheStatusAndTimeTheCallerLastRead() {
        checkGameChecks(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4520001 + System.nanoTime() % 5000, "WHITE_WIN");
    }

    @Test
    void idleGamesAreThoseChangedBeforeTheTimeSpotInBatches() {
        checkIdleGames(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4520001 + 5000 + System.nanoTime() % 5000);
    }
}
