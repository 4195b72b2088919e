package com.brabevia.game_bot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/game_bot_test?createDatabaseIfNotExist=true")
class GameBotApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startsAgainstItsOwnDatabase() {
        assertEquals("game_bot_test", jdbcTemplate.queryForObject("SELECT DATABASE()", String.class));
    }
}
