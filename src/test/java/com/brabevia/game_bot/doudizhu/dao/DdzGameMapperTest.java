/*
 * Checks how doudizhu games are found: by creator or by a seated player within a chat and status,
 * by id, and in batches of games of one status last changed before a time. newGame is shared with
 * the seat mapper test to create a game row with a generated id.
 */
package com.brabevia.game_bot.doudizhu.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.doudizhu.dao.entity.DdzGameDO;

class DdzGameMapperTest extends BotIntegrationTest {

    @Autowired
    private DdzGameMapper mapper;

    @Autowired
    private DdzGameItemMapper itemMapper;

    /** Writes a game and returns its generated id. */
    static long newGame(DdzGameMapper mapper, long user, String status, long time) {
        DdzGameDO game = new DdzGameDO();
        game.setUserId(user);
        // The chat is the negative of the user, so the lookups below pass -user.
        game.setChatId(-user);
        game.setStatus(status);
        game.setExtraInfo("{}");
        game.setCreateTime(time);
        game.setModifyTime(time);
        // Insert is expected to fill the generated id back into game.
        mapper.insert(game);
        return game.getId();
    }

    @Test
    void aGameIsFoundByItsCreatorAndItsPlayersInTheStatusAsked() {
        long user = 4599601 + System.nanoTime() % 390;
        long id = newGame(mapper, user, "WAIT", 1L);
        itemMapper.insert(id, user + 1, 1L);
        // queryByUserId finds the game by its creator, queryByPlayerUserId by a player seated
        // through the item mapper.
        assertEquals(id, mapper.queryByUserId(user, -user, "WAIT").getId());
        assertEquals(id, mapper.queryByPlayerUserId(user + 1, -user, "WAIT").getId());
        assertEquals(1, mapper.updateStatus(id, "RUNNING", 2L));
        // The status argument filters: once the game is RUNNING, a WAIT lookup finds nothing.
        assertNull(mapper.queryByPlayerUserId(user + 1, -user, "WAIT"));
        assertEquals(1, mapper.updateExtraInfo(id, "{\"a\":1}", 3L));
        assertEquals(List.of("RUNNING", "{\"a\":1}"), List.of(mapper.queryById(id).getStatus(), mapper.queryById(id).getExtraInfo()));
        // ended, so the program's expiry job leaves this test's table alone
        mapper.updateStatus(id, "FINISHED", 4L);
    }

    @Test
    void idleGamesAreThoseChangedBeforeTheTimeSpotInBatches() {
        long user = 4599601 + System.nanoTime() % 390;
        // A status made for this run, so no other game falls into the batch query; the modulo
        // keeps the text short.
        String status = "T" + System.nanoTime() % 1_000_000_000_000L;
        List<Long> ids = List.of(newGame(mapper, user, status, 10L), newGame(mapper, user, status, 20L));
        newGame(mapper, user, status, 30L);
        // Games changed at 10 and 20 come back, oldest first, but not the one at 30, so the time
        // bound is strict.
        assertEquals(ids, mapper.queryGamesByStatusAndTime(status, 30L, 5).stream().map(DdzGameDO::getId).toList());
        // A batch size of 1 returns only the oldest game.
        assertEquals(ids.subList(0, 1), mapper.queryGamesByStatusAndTime(status, 30L, 1).stream().map(DdzGameDO::getId).toList());
    }
}
