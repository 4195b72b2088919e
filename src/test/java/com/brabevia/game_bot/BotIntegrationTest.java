package com.brabevia.game_bot;

import com.brabevia.game_bot.service.SysConfigService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stub.telegram.TelegramBotApiStub;

/**
 * The whole program, as its start joins it, against its own test database (TEST_DB, by default
 * game_bot_test) and the Telegram Bot API stand-in of stubs/, one for all tests, so the Spring context
 * is shared between test classes. Users are played through the stand-in's own endpoints.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/${TEST_DB:game_bot_test}?createDatabaseIfNotExist=true")
public abstract class BotIntegrationTest {

    protected static final TelegramBotApiStub TELEGRAM = new TelegramBotApiStub();
    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    protected SysConfigService sysConfigService;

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

    private static JsonNode call(String method, String path, JsonNode body) {
        return call(TELEGRAM.port(), method, path, body);
    }

    private static JsonNode call(int port, String method, String path, JsonNode body) {
        try {
            return JSON.readTree(send(port, method, path, body == null ? null : JSON.writeValueAsString(body)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The body of the answer to a request on the port (a POST when there is a body). */
    private static String send(int port, String method, String path, String body, String... headers) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
            if (headers.length > 0) {
                request.headers(headers);
            }
            if (body != null) {
                request.POST(HttpRequest.BodyPublishers.ofString(body));
            } else {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            }
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The body of the answer to a GET of the path on the port (the program's routes, or the stand-in's). */
    protected static String get(int port, String path) {
        return send(port, "GET", path, null);
    }

    /** The same with the main bot's token in the botToken header, as the admin routes need. */
    protected static String getAsBotOwner(int port, String path) {
        return send(port, "GET", path, null, "botToken", "100000001:main-bot-token");
    }

    /** Puts the setting back as it was before the test (null: it was not set), and drops its cached value. */
    protected void restore(String key, String value) {
        if (value == null) {
            sysConfigService.deleteConfig(key);
        } else {
            sysConfigService.upsertConfig(key, value);
        }
        sysConfigService.invalidCache(key);
    }

    /** Opens the chat's licence for a month by the program's own route (GET /callback/expireDate), as an operator does. */
    protected static void openChat(int port, long chatId) {
        if (!call(port, "GET", "/callback/expireDate/" + chatId + "/1", null).asBoolean()) {
            throw new AssertionError("the licence route did not open chat " + chatId);
        }
    }

    /** A user's message to the bot of this token; a negative chat id is a supergroup. */
    protected static JsonNode userSays(String token, long chatId, long userId, String firstName, String text) {
        ObjectNode body = JSON.createObjectNode();
        body.put("chat_id", chatId).put("user_id", userId).put("first_name", firstName)
                .put("username", firstName.toLowerCase()).put("text", text);
        if (chatId < 0) {
            body.put("chat_type", "supergroup").put("chat_title", "group" + chatId);
        }
        return call("POST", "/stub/" + token + "/message", body);
    }

    /** The same, with any fields of the stand-in's message endpoint (reply_to_message_id, extra...). */
    protected static JsonNode userMessage(String token, ObjectNode body) {
        return call("POST", "/stub/" + token + "/message", body);
    }

    /** The stand-in tells the bot of this token that the user added it to the group (a my_chat_member update). */
    protected static void botAdded(String token, long group, long user) {
        ObjectNode update = JSON.createObjectNode();
        ObjectNode member = update.putObject("my_chat_member");
        member.putObject("chat").put("id", group).put("type", "supergroup").put("title", "g");
        member.putObject("from").put("id", user).put("is_bot", false).put("first_name", "u");
        member.put("date", System.currentTimeMillis() / 1000);
        long bot = Long.parseLong(token.substring(0, token.indexOf(':')));
        member.putObject("old_chat_member").put("status", "left").putObject("user").put("id", bot).put("is_bot", true).put("first_name", "b");
        member.putObject("new_chat_member").put("status", "member").putObject("user").put("id", bot).put("is_bot", true).put("first_name", "b");
        call("POST", "/stub/" + token + "/update", update);
    }

    /** A user presses an inline button of a bot message; null when the message has no such button. */
    protected static JsonNode userPresses(String token, long chatId, long messageId, long userId, String firstName, String data) {
        ObjectNode body = JSON.createObjectNode();
        body.put("chat_id", chatId).put("message_id", messageId).put("user_id", userId)
                .put("first_name", firstName).put("username", firstName.toLowerCase()).put("data", data);
        JsonNode answer = call("POST", "/stub/" + token + "/press", body);
        return answer.has("error") ? null : answer;
    }

    /** The callback data of the entry's first inline button whose data starts with the prefix; null when there is none. */
    protected static String buttonData(JsonNode entry, String prefix) {
        return buttonWhere(entry, button -> button.path("callback_data").asText().startsWith(prefix));
    }

    /** The callback data of the entry's inline button whose label contains the fragment. */
    protected static String button(JsonNode entry, String label) {
        String data = buttonWhere(entry, button -> button.path("text").asText().contains(label));
        if (data == null) {
            throw new AssertionError("no button " + label + " in " + entry);
        }
        return data;
    }

    private static String buttonWhere(JsonNode entry, Predicate<JsonNode> match) {
        for (JsonNode row : entry.path("reply_markup").path("inline_keyboard")) {
            for (JsonNode button : row) {
                if (match.test(button)) {
                    return button.path("callback_data").asText();
                }
            }
        }
        return null;
    }

    /** Everything the bot of this token sent to the chat so far (messages, edits, deletes, answers). */
    protected static JsonNode chat(String token, long chatId) {
        return call("GET", "/stub/" + token + "/chats/" + chatId, null);
    }

    /** Waits (up to 20 s) for the first log entry of the chat, after the first {@code skip}, that matches. */
    protected static JsonNode await(String token, long chatId, int skip, Predicate<JsonNode> match) {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < deadline) {
            JsonNode log = chat(token, chatId);
            for (int i = skip; i < log.size(); i++) {
                if (match.test(log.get(i))) {
                    return log.get(i);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("nothing matching arrived in chat " + chatId + ": " + chat(token, chatId));
    }

    /**
     * Waits (up to 5 s) until the condition holds: the games send their messages inside the transaction
     * that saves them, and the jobs run on their own threads.
     */
    protected static void waitFor(BooleanSupplier saved) {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!saved.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("not saved in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for a text or caption that contains the fragment. */
    protected static JsonNode awaitText(String token, long chatId, int skip, String fragment) {
        return await(token, chatId, skip, entry -> entry.path("text").asText(entry.path("caption").asText("")).contains(fragment));
    }
}
