package com.brabevia.game_bot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class GameBotApplicationTest extends BotIntegrationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startsAgainstItsOwnDatabaseWithItsTables() {
        assertEquals(System.getenv().getOrDefault("TEST_DB", "game_bot_test"), jdbcTemplate.queryForObject("SELECT DATABASE()", String.class));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sys_config WHERE `key` = 'no such key'", Integer.class));
    }
}
