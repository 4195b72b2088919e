package com.brabevia.game_bot;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stub.telegram.TelegramBotApiStub;

/**
 * The whole program, as its start joins it, against its own test database and the Telegram Bot API
 * stand-in of stubs/ (one for all tests, so the Spring context is shared between test classes).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/game_bot_test?createDatabaseIfNotExist=true")
public abstract class BotIntegrationTest {

    protected static final TelegramBotApiStub TELEGRAM = new TelegramBotApiStub();

    static {
        try {
            TELEGRAM.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void telegram(DynamicPropertyRegistry registry) {
        registry.add("telegram.api.url", () -> "http://127.0.0.1:" + TELEGRAM.port() + "/bot");
    }
}
