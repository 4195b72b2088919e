package com.brabevia.game_bot.armychessflip.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class ArmyChessFlipGameMapperTest extends BoardGameMapperTest {

    @Autowired
    private ArmyChessFlipGameMapper mapper;

    @Test
    void aGameChangesOnlyFromTheStatusAndTimeTheCallerLastRead() {
        checkGameChecks(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4550001 + System.nanoTime() % 5000, "RED_WIN");
    }

    @Test
    void idleGamesAreThoseChangedBeforeTheTimeSpotInBatches() {
        checkIdleGames(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4550001 + 5000 + System.nanoTime() % 5000);
    }
}
