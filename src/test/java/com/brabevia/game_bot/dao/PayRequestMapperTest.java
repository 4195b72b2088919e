/*
 * Walks one premium request row through its life against the database set up by
 * BotIntegrationTest: insert, lookup by request id, the query for unconfirmed requests, a
 * version-guarded claim, then the message-id and status writes. All steps work on the same row and
 * must run in this order, because each update relies on the version and status the step before it
 * left.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.PremiumReqDO;

class PayRequestMapperTest extends BotIntegrationTest {

    @Autowired
    private PremiumReqMapper premiumReqMapper;

    @Test
    void premiumRequestsWaitUntilOneWorkerClaimsThem() {
        // The nanoTime suffix keeps this run's request id apart from rows that earlier runs left
        // in the shared database.
        String reqId = "premium-" + System.nanoTime();
        PremiumReqDO req = new PremiumReqDO();
        req.setReqId(reqId);
        req.setMonth(3);
        req.setUserId(4800001L);
        req.setActUserId(4800002L);
        req.setCreateTime(1000L);
        premiumReqMapper.insert(req);
        // Insert is expected to write the generated key back into the object.
        assertNotNull(req.getId());

        PremiumReqDO stored = premiumReqMapper.queryByReqId(reqId).get(0);
        // The test sets neither status nor version, so WAIT and 0 are what insert stores by
        // default.
        assertEquals("WAIT", stored.getStatus());
        assertEquals(0, stored.getVersion());
        // The time argument is a strict upper bound on the creation time: a row created at 1000 is
        // found with 1001 here but not with 1000 on the next line.
        assertTrue(premiumReqMapper.queryUnconfirmedReqs(100000, 1001L, 0, "WAIT").stream().anyMatch(r -> r.getReqId().equals(reqId)));
        assertTrue(premiumReqMapper.queryUnconfirmedReqs(100000, 1000L, 0, "WAIT").stream().noneMatch(r -> r.getReqId().equals(reqId)));

        // The claim succeeds only while the stored version equals the one given, 0. It returns 1
        // and moves the version to 1, so the identical second call matches nothing and returns 0.
        assertEquals(1, premiumReqMapper.updatePremiumReqVersion(reqId, 0, 2000L));
        assertEquals(0, premiumReqMapper.updatePremiumReqVersion(reqId, 0, 2000L));
        // Neither this write nor the status write below moves the version, which still reads 1 at
        // the end.
        assertEquals(1, premiumReqMapper.updateMessageId(reqId, 42, 3000L));
        assertEquals(1, premiumReqMapper.updatePremiumReq(reqId, "SUCCESS", 3000L));
        stored = premiumReqMapper.queryByReqId(reqId).get(0);
        assertEquals("SUCCESS", stored.getStatus());
        assertEquals(42, stored.getMessageId());
        assertEquals(1, stored.getVersion());
    }
}
