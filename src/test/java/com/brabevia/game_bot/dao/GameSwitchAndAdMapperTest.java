/*
 * Reads a game switch and an ad by a type string unique to the run; the switch is written through
 * its mapper, and the ad row through plain SQL, with the ad mapper only reading it.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.brabevia.game_bot.BotIntegrationTest;

class GameSwitchAndAdMapperTest extends BotIntegrationTest {

    @Autowired
    private GameSwitchMapper gameSwitchMapper;

    @Autowired
    private AdMapper adMapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void switchesAndAdsAreReadByType() {
        String type = "MAPPER_TEST_" + System.nanoTime();
        // An unknown type gives null.
        assertNull(gameSwitchMapper.queryByType(type));
        assertEquals(1, gameSwitchMapper.insert(type, "ON"));
        assertEquals("ON", gameSwitchMapper.queryByType(type).getSwitchOn());

        // The ad row gets expire time 99 and creation and modification times of 0.
        jdbcTemplate.update("INSERT INTO ad (type, link, expire_time, create_time, modify_time) VALUES (?, ?, ?, 0, 0)",
                type, "https://example.org/ad", 99L);
        assertEquals("https://example.org/ad", adMapper.queryByType(type).getLink());
        assertEquals(99L, adMapper.queryByType(type).getExpireTime());
    }
}
