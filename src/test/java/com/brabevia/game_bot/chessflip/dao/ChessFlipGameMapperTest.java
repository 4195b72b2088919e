package com.brabevia.game_bot.chessflip.dao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BoardGameMapperTest;

class ChessFlipGameMapperTest extends BoardGameMapperTest {

    @Autowired
    private ChessFlipGameMapper mapper;

    @Test
    void aGameChangesOnlyFromTheStatusAndTimeTheCallerLastRead() {
        checkGameChecks(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4540001 + System.nanoTime() % 5000, "RED_WIN");
    }

    @Test
    void idleGamesAreThoseChangedBeforeTheTimeSpotInBatches() {
        checkIdleGames(mapper, (user, status, chat, time) -> mapper.insert(user, "{}", status, chat, time),
            4540001 + 5000 + System.nanoTime() % 5000);
    }
}
