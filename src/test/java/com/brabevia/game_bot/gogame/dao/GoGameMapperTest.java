/*
 * Checks that GoGameMapper.updateExtraInfoV2 writes only when the caller's last-read modify time
 * matches the stored one; the last argument is that expected time.
 */
package com.brabevia.game_bot.gogame.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;

class GoGameMapperTest extends BotIntegrationTest {

    @Autowired
    private GoGameMapper mapper;

    @Test
    void extraInfoChangesOnlyFromTheModifyTimeTheCallerLastRead() {
        // A user id varied per run by nanoTime inside a range of its own, so rows left by earlier
        // runs rarely collide with it.
        long user = 4530001 + System.nanoTime() % 5000;
        // a status no job reads, so the row stays this test's own
        String status = "T" + System.nanoTime();
        // The row starts with modify time 100 in chat -user, and both updates below compare
        // against that value.
        mapper.insert(user, "{}", status, -user, 100L);
        long id = mapper.queryGomokuGame(user, status, -user).getId();
        // 99 is stale against the stored 100, so no row changes.
        assertEquals(0, mapper.updateExtraInfoV2(id, "{\"a\":1}", 300L, 99L));
        // The matching time 100 lets the update through on exactly one row, and the read-back
        // shows the new extra info.
        assertEquals(1, mapper.updateExtraInfoV2(id, "{\"a\":1}", 300L, 100L));
        assertEquals("{\"a\":1}", mapper.queryById(id).getExtraInfo());
    }
}
