package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.RedPackDO;

class RedPackMapperTest extends BotIntegrationTest {

    @Autowired
    private RedPackMapper redPackMapper;

    @Autowired
    private AccountMapper accountMapper;

    /** The admin's /queryBeTransferred finds the packs a user grabbed by their uuids. */
    @Test
    void packsAreFoundByTheirUuids() {
        long userId = 4300000 + System.nanoTime() % 90000;
        String uuid = "rp-" + System.nanoTime();
        // an owner with an account, as the program's expiry job gives the remainder back to it
        accountMapper.insert(userId);
        long created = System.currentTimeMillis();
        // Amounts are strings; the language is stored with each pack.
        assertEquals(1, redPackMapper.insertLan(userId, uuid, "100", 3, created, "EVEN", "zh_CN"));
        assertEquals(1, redPackMapper.insertLan(userId, uuid + "-en", "50", 2, created, "RANDOM", "en_US"));
        List<RedPackDO> packs = redPackMapper.queryByUUIDs(List.of(uuid, uuid + "-en"));
        // Compared as a set, as the query's row order is not relied on.
        assertEquals(Set.of(uuid + " zh_CN", uuid + "-en en_US"),
            packs.stream().map(pack -> pack.getUuid() + " " + pack.getLang()).collect(Collectors.toSet()));
    }
}
