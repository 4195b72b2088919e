/*
 * Checks seats of a doudizhu game: a user can sit in a game only once, and each seat field is
 * written by the row id without touching the others. The game is created through
 * DdzGameMapperTest.newGame and set to FINISHED at the end.
 */
package com.brabevia.game_bot.doudizhu.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.doudizhu.dao.entity.DdzGameItemDO;

class DdzGameItemMapperTest extends BotIntegrationTest {

    @Autowired
    private DdzGameMapper gameMapper;

    @Autowired
    private DdzGameItemMapper mapper;

    @Test
    void aPlayerSitsOnceInAGameAndHisSeatIsWrittenByRow() {
        // The user range 4599601..4599990 is shared with the other doudizhu mapper tests; user + 1
        // is also used.
        long user = 4599601 + System.nanoTime() % 390;
        long gameId = DdzGameMapperTest.newGame(gameMapper, user, "WAIT", 1L);
        mapper.insert(gameId, user, 1L);
        mapper.insert(gameId, user + 1, 1L);
        // A second seat for the same user in the same game is refused by a database unique key,
        // which Spring reports as DuplicateKeyException.
        assertThrows(DuplicateKeyException.class, () -> mapper.insert(gameId, user, 2L));
        // The first row is taken as the user's seat; the check after the delete shows it is.
        long seat = mapper.queryByGameId(gameId).get(0).getId();
        assertEquals(1, mapper.updateCards(seat, "3,4,5", 2L));
        assertEquals(1, mapper.updateRole(seat, "LANDLORD", 2L));
        assertEquals(1, mapper.updateCallStatus(seat, "CALL", 2L));
        assertEquals(1, mapper.updateBetScore(seat, 3, 2L));
        // Deleting by game and user removes only user + 1's seat.
        assertEquals(1, mapper.delete(gameId, user + 1));
        List<DdzGameItemDO> seats = mapper.queryByGameId(gameId);
        assertEquals(List.of(user), seats.stream().map(DdzGameItemDO::getUserId).toList());
        DdzGameItemDO row = seats.get(0);
        // Each update changed only its own column, so all four values hold together.
        assertEquals(List.of("3,4,5", "LANDLORD", "CALL", 3), List.of(row.getCards(), row.getRole(), row.getCallStatus(), row.getBetScore()));
        // ended, so the program's expiry job leaves this test's table alone
        gameMapper.updateStatus(gameId, "FINISHED", 3L);
    }
}
