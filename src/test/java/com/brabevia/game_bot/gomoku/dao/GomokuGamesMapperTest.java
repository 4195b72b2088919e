/*
 * Checks that GomokuGamesMapper.updateGame writes a whole game row back by its id. A row inserted
 * with insertWithRule is read, changed in three fields and saved, then found again by its new
 * white player and status.
 */
package com.brabevia.game_bot.gomoku.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuGamesDO;

class GomokuGamesMapperTest extends BotIntegrationTest {

    @Autowired
    private GomokuGamesMapper mapper;

    @Test
    void aWholeGameIsRewrittenByItsId() {
        // A user id varied per run by nanoTime inside a range of its own.
        long user = 4505001 + System.nanoTime() % 5000;
        // FREE and FORBID are separate arguments; the read below shows FORBID stored as the rules.
        mapper.insertWithRule(user, "{}", "FREE", "FORBID", "WAIT", -user, 1L);
        GomokuGamesDO game = mapper.queryGomokuGame(user, "WAIT", -user);
        assertEquals("FORBID", game.getRules());
        game.setWhiteUserId(user + 1);
        game.setStatus("FINISHED");
        game.setResult("BLACK_WIN");
        // Exactly one row is written, and the new white player, status and result come back on
        // later reads.
        assertEquals(1, mapper.updateGame(game));
        assertEquals(game.getId(), mapper.queryByPlayerUserId(user + 1, "FINISHED", -user).getId());
        assertEquals("BLACK_WIN", mapper.queryById(game.getId()).getResult());
    }
}
