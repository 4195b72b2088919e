package com.brabevia.game_bot.games.admincmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.service.SysConfigService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The admin commands of the main bot, played through the Bot API stand-in. Before the first command, the
 * admins' private chats and the test groups are opened, and the admins added to ADMIN_CHARGE_USER_IDS, by
 * the program's own routes; the admin list is put back after each class.
 */
abstract class AdminCommandTest extends BotIntegrationTest {

    static final String BOT = "100000001:main-bot-token";
    static final long ADMIN = 9000001L;
    static final long ADMIN2 = 9000002L;
    /** A player whose private chat is opened too, for the players' own command /take. */
    static final long TAKER = 9000013L;
    static final long GROUP = -9000001L;
    static final long GROUP2 = -9000002L;
    private static final String ADMINS_KEY = "ADMIN_CHARGE_USER_IDS";

    private static boolean opened;
    private static String adminsBefore;
    private static SysConfigService config;

    @LocalServerPort
    private int port;

    @BeforeEach
    void adminsAndOpenChats() throws Exception {
        if (config == null) {
            config = sysConfigService;
            adminsBefore = sysConfigService.getStrValueNoCache(ADMINS_KEY, null);
            route("/callback/setAdmin/" + ADMIN + "/false");
            route("/callback/setAdmin/" + ADMIN2 + "/false");
        }
        if (!opened) {
            opened = true;
            for (long chat : new long[]{ADMIN, ADMIN2, TAKER, GROUP, GROUP2}) {
                openChat(port, chat);
            }
        }
    }

    @AfterAll
    static void restoreAdmins() {
        if (adminsBefore == null) {
            config.deleteConfig(ADMINS_KEY);
        } else {
            config.upsertConfig(ADMINS_KEY, adminsBefore);
        }
        config.invalidCache(ADMINS_KEY);
        config = null;
    }

    private void route(String path) {
        assertEquals("true", getAsBotOwner(port, path), path);
    }

    /** The admin's command in the private chat, and the bot's first answer to it. */
    static String admin(String text) {
        return says(ADMIN, text);
    }

    /** A user's private text, and the bot's first answer after it. */
    static String says(long userId, String text) {
        int skip = chat(BOT, userId).size();
        userSays(BOT, userId, userId, "u" + userId, text);
        return await(BOT, userId, skip, entry -> entry.has("text")).get("text").asText();
    }

    /** A user's text in a group, as the message id it got. */
    static long post(long groupId, long userId, String name, String text) {
        return userSays(BOT, groupId, userId, name, text).path("message").path("message_id").asLong();
    }

    /** A user's text in a chat in reply to a message there, and the bot's first answer after it. */
    static String replies(long chatId, long userId, long replyTo, String text) {
        int skip = chat(BOT, chatId).size();
        reply(chatId, userId, replyTo, text);
        return await(BOT, chatId, skip, entry -> entry.has("text")).get("text").asText();
    }

    /** A user's text in a chat in reply to a message there. */
    static void reply(long chatId, long userId, long replyTo, String text) {
        ObjectNode body = JSON.createObjectNode().put("chat_id", chatId).put("user_id", userId)
                .put("first_name", "u" + userId).put("text", text).put("reply_to_message_id", replyTo);
        if (chatId < 0) {
            body.put("chat_type", "supergroup");
        }
        userMessage(BOT, body);
    }

    /** Waits (up to 10 s) until the condition holds, for the jobs that run on their own threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The bot answers nothing to the user's private command: the next answer is the echo of "chatId". */
    static void ignored(long userId, String text) {
        int skip = chat(BOT, userId).size();
        userSays(BOT, userId, userId, "u" + userId, text);
        userSays(BOT, userId, userId, "u" + userId, "chatId");
        JsonNode answer = await(BOT, userId, skip, entry -> entry.has("text"));
        assertEquals(String.valueOf(userId), answer.get("text").asText(), text);
    }
}
