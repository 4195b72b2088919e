package com.brabevia.game_bot.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.sender.TelegramSender;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;
import org.telegram.telegrambots.bots.DefaultAbsSender;

/**
 * The main bot in webhook mode (bot.webhook=true): a program of its own, on its own database and with
 * the other bots off, so it neither polls their tokens nor touches the shared tests' rows (the
 * doudizhu client polls even when switched off, and outlives the context, so it gets a token no
 * test uses). The stand-in delivers the main bot's updates to BotController's route while this
 * class runs.
 */
@TestPropertySource(properties = {
        "bot.webhook=true",
        "bot.webhook.url=http://127.0.0.1:1/set-by-the-test",
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/${TEST_DB:game_bot_test}_hook?createDatabaseIfNotExist=true",
        "gomoku.bot.webhook.switch=false", "reversi.bot.webhook.switch=false", "go.bot.webhook.switch=false",
        "chessflip.bot.webhook.switch=false", "army.chessflip.bot.webhook.switch=false", "ddz.bot.webhook.switch=false",
        "ddz.bot.token=100000007:polled-by-no-test"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class MainBotWebhookTest extends BotIntegrationTest {

    private static DefaultAbsSender pollingClient;

    @LocalServerPort
    int port;

    @BeforeAll
    static void keepThePollingClient() {
        pollingClient = TelegramSender.telegramBotClient;
    }

    @AfterAll
    static void backToPolling() throws Exception {
        stand("deleteWebhook", "");
        TelegramSender.telegramBotClient = pollingClient;
    }

    static String stand(String method, String query) {
        return get(TELEGRAM.port(), "/bot" + MainBotJobsTest.MAIN + "/" + method + query);
    }

    @Test
    void updatesPostedToTheWebhookRouteAreAnsweredAndTheInviteRouteGivesALink() throws Exception {
        // the program registered bot.webhook.url with its bot path; the test only puts its own port in
        assertThat(JSON.readTree(stand("getWebhookInfo", "")).path("result").path("url").asText())
                .isEqualTo("http://127.0.0.1:1/set-by-the-test/callback/Partner1_bot");
        stand("setWebhook", "?url=http://127.0.0.1:" + port + "/callback/Partner1_bot");
        long user = MainBotJobsTest.newUser();
        openChat(port, user);
        userSays(MainBotJobsTest.MAIN, user, user, "Ann", "/start");
        awaitText(MainBotJobsTest.MAIN, user, 0, "ann");

        long group = MainBotJobsTest.newGroup();
        assertThat(get(port, "/callback/Partner1_bot/invite/" + group)).doesNotContain("t.me");
        assertThat(getAsBotOwner(port, "/callback/Partner1_bot/invite/" + group))
                .isEqualTo("{\"data\":\"https://t.me/+stub" + Math.abs(group) + "\"}");
    }
}
