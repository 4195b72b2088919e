package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.RedPackAskDO;
import com.brabevia.game_bot.dao.entity.RedPackDO;

class RedPackMapperTest extends BotIntegrationTest {

    @Autowired
    private RedPackMapper redPackMapper;

    @Autowired
    private RedPackAskMapper redPackAskMapper;

    @Autowired
    private UserMapper userMapper;

    @Test
    void packsAreCreatedPostedDrainedAndFoundWhenExpired() {
        long userId = 4300000 + System.nanoTime() % 90000;
        String uuid = "rp-" + System.nanoTime();
        // recent, so the expiry job of the running program leaves it alone
        long created = System.currentTimeMillis();
        assertEquals(1, redPackMapper.insert(userId, uuid, "100", 3, created, "EVEN"));
        assertEquals(1, redPackMapper.insertLan(userId, uuid + "-en", "50", 2, created, "RANDOM", "en_US"));

        assertEquals(1, redPackMapper.countRedPackMessageIdIsNull(uuid));
        assertEquals(1, redPackMapper.updateRedPackMessageId(uuid, -4300001L, 77));
        assertEquals(0, redPackMapper.countRedPackMessageIdIsNull(uuid));

        assertEquals(0, redPackMapper.updateRedPack(uuid, "99", "60"));
        assertEquals(1, redPackMapper.updateRedPack(uuid, "100", "60"));
        RedPackDO pack = redPackMapper.queryByUUID(uuid);
        assertEquals("60", pack.getRedPack());
        assertEquals("100", pack.getOriginalRedPack());
        assertEquals(77, pack.getMessageId());
        assertEquals("en_US", redPackMapper.queryByUUIDs(List.of(uuid, uuid + "-en")).get(1).getLang());

        assertTrue(redPackMapper.queryExpiredRedPacks(created + 1, 100000).stream().anyMatch(p -> p.getUuid().equals(uuid)));
        assertTrue(redPackMapper.queryExpiredRedPacks(created, 100000).stream().noneMatch(p -> p.getUuid().equals(uuid)));
        assertEquals(List.of(uuid + "-en", uuid), redPackMapper.listRedPacksById(userId, 2).stream().map(RedPackDO::getUuid).toList());
    }

    @Test
    void eachUserGrabsAPackOnce() {
        long userId = 4390000 + System.nanoTime() % 9000;
        String uuid = "ask-" + System.nanoTime();
        userMapper.insert(userId, "grabber", "Grab", null, System.currentTimeMillis());
        assertEquals(1, redPackAskMapper.insert(userId, "30", uuid, 5L));
        assertThrows(DuplicateKeyException.class, () -> redPackAskMapper.insert(userId, "30", uuid, 6L));
        assertEquals(1, redPackAskMapper.count(userId, uuid));

        RedPackAskDO ask = redPackAskMapper.queryByUuid(uuid).get(0);
        assertEquals("30", ask.getRedPack());
        assertEquals("Grab", ask.getFirstName());
        assertEquals(uuid, redPackAskMapper.listRedPackAsksById(userId, 1).get(0).getUuid());
    }
}
