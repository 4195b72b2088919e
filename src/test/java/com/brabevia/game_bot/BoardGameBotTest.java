package com.brabevia.game_bot;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Helpers for the board-game bots' tests (gomoku, reversi, go): a game is created, joined and its
 * colour chosen through the stand-in by two users, and buttons are found by their callback data.
 */
public abstract class BoardGameBotTest extends BotIntegrationTest {

    /** Games outlive a run in the test database, so each run plays with users and groups of its own. */
    private static final long RUN = System.nanoTime() & 0x3ff;

    /** The n-th user id of this run (1..90); its negation is a group id. */
    protected static long id(int n) {
        // RUN is 0..1023 and n is 1..90, so the runs' ranges never overlap, e.g. RUN 5 and n 3
        // give 10000453.
        return 10000000L + RUN * 90 + n;
    }

    /** Waits for a bot message with a button whose callback data starts with the prefix; returns that data. */
    protected static String awaitButton(String token, long chatId, int skip, String prefix) {
        // The wait and the read use the same prefix, so the returned data comes from the first
        // matching button of that entry.
        JsonNode entry = await(token, chatId, skip, e -> buttonData(e, prefix) != null);
        return buttonData(entry, prefix);
    }

    /** Presses the newest button with this exact callback data. */
    protected static JsonNode press(String token, long chatId, long userId, String name, String data) {
        JsonNode log = chat(token, chatId);
        // Searched from the newest entry back, so a keyboard sent again wins over older ones; the
        // data must match in full, quotes included.
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).has("reply_markup") && log.get(i).toString().contains("\"" + data + "\"")) {
                return userPresses(token, chatId, log.get(i).path("message_id").asLong(), userId, name, data);
            }
        }
        throw new AssertionError("no button " + data + " in " + log);
    }

    /**
     * The creator sends the create command and waits for its answer, the joiner sends the join
     * command, picks the creator's game and takes the colour; returns the count of chat entries
     * once the first board photo is there.
     */
    protected static int startGame(String token, long chatId, String create, String join, String joinPrefix,
                                   long creator, String creatorName, long joiner, String joinerName, String color) {
        // Entries before this count belong to earlier games in the chat and are never matched.
        int skip = chat(token, chatId).size();
        userSays(token, chatId, creator, creatorName, create);
        // The joiner waits for the create answer, or there may be no game yet to pick.
        await(token, chatId, skip, e -> e.has("text"));
        userSays(token, chatId, joiner, joinerName, join);
        press(token, chatId, joiner, joinerName, awaitButton(token, chatId, skip, joinPrefix));
        String choose = awaitButton(token, chatId, skip, "/choose^");
        // Keeps the command and the game id and replaces the rest, e.g. "/choose^42^B^7" with
        // colour "W" and joiner 9 gives "/choose^42^W^9".
        String pick = choose.substring(0, choose.indexOf('^', "/choose^".length()) + 1) + color + "^" + joiner;
        press(token, chatId, joiner, joinerName, pick);
        await(token, chatId, skip, e -> "photo".equals(e.path("kind").asText()));
        return chat(token, chatId).size();
    }

    /** Sends a text and waits for the next photo or text the bot sends after it. */
    protected static JsonNode play(String token, long chatId, long userId, String name, String text) {
        int skip = chat(token, chatId).size();
        userSays(token, chatId, userId, name, text);
        // Any caption, text or photo counts, so an error text answers as well as a new board does.
        return await(token, chatId, skip, e -> e.has("caption") || e.has("text") || "photo".equals(e.path("kind").asText()));
    }
}
