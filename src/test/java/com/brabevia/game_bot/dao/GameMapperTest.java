/*
 * Walks one game row from insert through guarded status changes, one extra-info write, a
 * participant update, ending, soft deletion and finally hard deletion. A second game, "x", is
 * inserted in the same chat with insertExtra and stays unfinished, at time 1000. Times are small
 * fixed numbers, so the cutoffs in the count and expiry queries can be traced.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.GameDO;

class GameMapperTest extends BotIntegrationTest {

    @Autowired
    private GameMapper gameMapper;

    @Test
    void aGameMovesThroughItsStatusesOptimistically() {
        // A negative chat id that changes with each run.
        long chatId = -(4600000 + System.nanoTime() % 90000);
        String uuid = "game-" + System.nanoTime();
        long created = 1000L;
        assertEquals(1, gameMapper.insert(1L, "BJL", uuid, "BET", created, chatId, 5, "en_US"));
        // The second game has another type and a null language.
        assertEquals(1, gameMapper.insertExtra(1L, "DZ", uuid + "x", "BET", created, "{}", chatId, 6, null));

        // The row holds BET, not the expected PLAYING, so nothing changes; the next call names BET
        // and moves it to CHOOSE.
        assertEquals(0, gameMapper.updateStatus(uuid, "PLAYING", "CHOOSE", 2000L));
        assertEquals(1, gameMapper.updateStatus(uuid, "CHOOSE", "BET", 2000L));
        assertEquals(1, gameMapper.updateExtraInfo(uuid, "{\"a\":1}", null, 2000L));
        // A second extra-info write to the same game changes no row.
        assertEquals(0, gameMapper.updateExtraInfo(uuid, "{\"a\":2}", null, 2000L));
        // Moves CHOOSE to PLAYING and sets participants to 2.
        assertEquals(1, gameMapper.updateStatusAndParticipants(uuid, "PLAYING", "CHOOSE", 2, 0, 2000L));
        assertEquals(1, gameMapper.refreshEndPage(uuid, 2000L));

        GameDO game = gameMapper.queryByUuid(uuid);
        assertEquals("PLAYING", game.getStatus());
        assertEquals(2, game.getParticipants());
        assertEquals(1, game.getEndPageRefresh());
        assertEquals("en_US", game.getLang());
        assertEquals(chatId, game.getChatId());

        // not finished: counted as playing and found as expired
        assertEquals(2, gameMapper.countPlayingGames(1000L, chatId));
        // With cutoff 1000 both unfinished games count; with 2000 only this one, last updated at
        // 2000, still counts, while "x" at 1000 drops out.
        assertEquals(1, gameMapper.countPlayingGames(2000L, chatId));
        // Still unfinished and last touched at 2000, so the game is found as expired with cutoff
        // 2001.
        assertTrue(gameMapper.queryExpiredNotFinishedGames(2001L).stream().anyMatch(g -> g.getUuid().equals(uuid)));

        assertEquals(1, gameMapper.endGame(uuid, "FINISHED", 3000L));
        // Ended at 3000, the game no longer counts as playing, and "x" is already below the
        // cutoff.
        assertEquals(0, gameMapper.countPlayingGames(2000L, chatId));
        assertTrue(gameMapper.queryExpiredFinishedGames(3001L, 100000).stream().anyMatch(g -> g.getUuid().equals(uuid)));
        assertEquals(List.of(uuid), gameMapper.queryLatestFinishedGames(chatId, "BJL", 5).stream().map(GameDO::getUuid).toList());
        // After marking as deleted, the game drops out of the expired-finished query, yet the row
        // remains: listByUuids below still finds both games.
        assertEquals(1, gameMapper.markDeleted(uuid, 4000L));
        assertTrue(gameMapper.queryExpiredFinishedGames(4001L, 100000).stream().noneMatch(g -> g.getUuid().equals(uuid)));

        assertEquals(2, gameMapper.listByUuids(List.of(uuid, uuid + "x")).size());
        // Hard deletion removes this row only, so the lookup gives null while "x" is left behind.
        assertEquals(1, gameMapper.deleteGame(uuid));
        assertNull(gameMapper.queryByUuid(uuid));
    }
}
