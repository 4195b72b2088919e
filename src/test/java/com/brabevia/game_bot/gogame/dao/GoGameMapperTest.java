package com.brabevia.game_bot.gogame.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class GoGameMapperTest extends BoardGameMapperTest {

    @Autowired
    private GoGameMapper mapper;

    @Test
    void aGameChangesOnlyFromTheStatusAndTimeTheCallerLastRead() {
        checkGameChecks(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4530001 + System.nanoTime() % 5000, "WHITE_WIN");
    }

    @Test
    void idleGamesAreThoseChangedBeforeTheTimeSpotInBatches() {
        checkIdleGames(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4530001 + 5000 + System.nanoTime() % 5000);
    }
}
