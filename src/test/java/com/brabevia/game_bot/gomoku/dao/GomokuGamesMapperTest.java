package com.brabevia.game_bot.gomoku.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.gomoku.dao.entity.GomokuGamesDO;

class GomokuGamesMapperTest extends BotIntegrationTest {

    @Autowired
    private GomokuGamesMapper mapper;

    @Test
    void aGameChangesOnlyFromTheStatusAndTimeTheCallerLastRead() {
        long user = 4500001 + System.nanoTime() % 5000;
        long chat = -user;
        mapper.insertWithRule(user, "{}", "FREE", "FORBID", "WAIT", chat, 100L);
        GomokuGamesDO game = mapper.queryGomokuGame(user, "WAIT", chat);
        assertEquals("FORBID", game.getRules());
        long id = game.getId();
        assertEquals(0, mapper.updateGameById(id, user, user + 1, "RUNNING", "FINISHED", 200L));
        assertEquals(1, mapper.updateGameById(id, user, user + 1, "RUNNING", "WAIT", 200L));
        assertEquals(id, mapper.queryByPlayerUserId(user + 1, "RUNNING", chat).getId());
        assertEquals(0, mapper.updateExtraInfoV2(id, "{\"a\":1}", 300L, 100L));
        assertEquals(1, mapper.updateExtraInfoV2(id, "{\"a\":1}", 300L, 200L));
        assertEquals(0, mapper.endGame(id, "{}", "WHITE_WIN", "FINISHED", "WAIT", 400L));
        assertEquals(1, mapper.endGame(id, "{}", "WHITE_WIN", "FINISHED", "RUNNING", 400L));
        assertEquals(List.of(id), mapper.queryAllGames(chat, "FINISHED").stream().map(GomokuGamesDO::getId).toList());
        game = mapper.queryById(id);
        game.setResult("BLACK_WIN");
        assertEquals(1, mapper.updateGame(game));
        assertEquals("BLACK_WIN", mapper.queryById(id).getResult());
    }

    @Test
    void idleGamesAreThoseChangedBeforeTheTimeSpotInBatches() {
        long user = 4505001 + System.nanoTime() % 5000;
        String status = "T" + System.nanoTime();
        for (long time = 10; time <= 30; time += 10) {
            mapper.insert(user, "{}", "FREE", status, -user, time);
        }
        List<GomokuGamesDO> idle = mapper.queryGamesByStatusAndTime(status, 30L, 5);
        assertEquals(List.of(10L, 20L), idle.stream().map(GomokuGamesDO::getModifyTime).toList());
        assertEquals(List.of(10L), mapper.queryGamesByStatusAndTime(status, 30L, 1).stream().map(GomokuGamesDO::getModifyTime).toList());
    }
}
