/*
 * Inserts two events under one uuid, with a status the scheduler leaves alone. It checks that a
 * version bump succeeds only from the version read, that events bumped fewer times come first in a
 * batch, that an event in this status cannot be claimed, and that deletion removes both rows.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.EventDO;

class EventMapperTest extends BotIntegrationTest {

    @Autowired
    private EventMapper eventMapper;

    @Test
    void eventsAreClaimedOnceAndRetriedByVersion() {
        String uuid = "event-" + System.nanoTime();
        // a status the event scheduler does not claim, so the rows stay this test's own
        String status = "MAPPER_TEST";
        eventMapper.insert(uuid, "{}", status, "TEST");
        // The uuid is not unique, so two rows exist; the test takes index 0 as the first one
        // inserted.
        eventMapper.insert(uuid, "{}", status, "TEST");
        EventDO first = eventMapper.queryByUuid(uuid).get(0);
        EventDO second = eventMapper.queryByUuid(uuid).get(1);

        // The version moves on only from the value read, 0, so the same call a second time changes
        // no row.
        assertEquals(1, eventMapper.updateVersion(0, first.getId()));
        assertEquals(0, eventMapper.updateVersion(0, first.getId()));
        // the event retried fewer times comes first
        assertTrue(eventMapper.batchQuery(100000, status).stream().map(EventDO::getId).toList()
                .indexOf(second.getId()) < eventMapper.batchQuery(100000, status).stream().map(EventDO::getId).toList().indexOf(first.getId()));

        // only a waiting event can be claimed
        assertEquals(0, eventMapper.updateStatusToRunning(first.getId()));
        // Deletion returns the number of rows removed; second is then deleted too, so the uuid
        // query comes back empty.
        assertEquals(1, eventMapper.deleteEvent(first.getId()));
        eventMapper.deleteEvent(second.getId());
        assertEquals(0, eventMapper.queryByUuid(uuid).size());
    }
}
