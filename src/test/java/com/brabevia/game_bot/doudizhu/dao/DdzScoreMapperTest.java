/*
 * Checks that a player's score row is created only once, starting at score 10, and that scores are
 * read for a list of user ids.
 */
package com.brabevia.game_bot.doudizhu.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;

class DdzScoreMapperTest extends BotIntegrationTest {

    @Autowired
    private DdzScoreMapper mapper;

    @Test
    void aPlayersScoreRowIsMadeOnceWithTheStartingScore() {
        long user = 4599601 + System.nanoTime() % 390;
        mapper.insertIgnore(user, 1L);
        // The row already exists, so the second insert is ignored and returns 0.
        assertEquals(0, mapper.insertIgnore(user, 2L));
        // 4599999 lies outside the range the doudizhu tests draw users from; the filter below
        // looks only at this run's user.
        List<DdzScoreModel> rows = mapper.queryByUserIds(List.of(user, 4599999L));
        assertEquals(List.of(user), rows.stream().map(DdzScoreModel::getUserId).filter(id -> id == user).toList());
        // A new score row starts at 10.
        assertEquals(10, rows.stream().filter(row -> row.getUserId() == user).findFirst().orElseThrow().getScore());
    }
}
