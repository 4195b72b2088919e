package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabevia.game_bot.BotIntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Plays group rounds through the Bot API stand-in: a chat opened by the program's own licence
 * route, two players with known cash, the game command, bets, start, choices and settlement.
 * The 6 s quiet windows before start and end are skipped by moving the bets' modify time back.
 */
abstract class GroupRoundSupport extends BotIntegrationTest {

    static final String MAIN = "100000001:main-bot-token";
    static final long A = 7000001L;
    static final long B = 7000002L;
    static final String CASH = "100000";

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbc;

    /** Opens the chat through GET /callback/expireDate and gives the players (Ann and Bob by default) CASH. */
    void openWithPlayers(long chatId, long... players) throws Exception {
        long first = players.length > 0 ? players[0] : A;
        long second = players.length > 0 ? players[1] : B;
        openChat(port, chatId);
        for (long user : new long[]{first, second}) {
            userSays(MAIN, chatId, user, name(user), "hello");
        }
        long deadline = System.currentTimeMillis() + 10_000;
        while (jdbc.queryForObject("SELECT COUNT(*) FROM account WHERE user_id IN (?, ?)", Integer.class, first, second) < 2
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        jdbc.update("UPDATE account SET cash = ? WHERE user_id IN (?, ?)", CASH, first, second);
    }

    static String name(long user) {
        return user == A ? "Ann" : "Bob";
    }

    /** Sends the game command and returns the bet message. */
    JsonNode post(long chatId, long user, String command) {
        int skip = chat(MAIN, chatId).size();
        userSays(MAIN, chatId, user, name(user), command);
        return await(MAIN, chatId, skip, e -> buttons(e).stream().anyMatch(b -> b.startsWith("/bet_money")));
    }

    static List<String> buttons(JsonNode entry) {
        List<String> data = new ArrayList<>();
        entry.path("reply_markup").path("inline_keyboard").forEach(row -> row.forEach(b -> data.add(b.path("callback_data").asText())));
        return data;
    }

    static String uuidOf(JsonNode betMessage) {
        return buttons(betMessage).get(0).split("\\^")[2];
    }

    /** Presses a button and waits for the next answer or edit of the chat. */
    static JsonNode press(long chatId, long messageId, long user, String data) {
        int skip = chat(MAIN, chatId).size();
        if (userPresses(MAIN, chatId, messageId, user, name(user), data) == null) {
            throw new AssertionError("no button " + data);
        }
        return await(MAIN, chatId, skip, e -> true);
    }

    /** Presses and waits for the callback answer. */
    static String answer(long chatId, long messageId, long user, String data) {
        int skip = chat(MAIN, chatId).size();
        userPresses(MAIN, chatId, messageId, user, name(user), data);
        return await(MAIN, chatId, skip, e -> "callback_answer".equals(e.path("kind").asText())).path("text").asText();
    }

    /** Latest state (text and keyboard) of a bot message. */
    static JsonNode latest(long chatId, long messageId) {
        JsonNode last = null;
        for (JsonNode e : chat(MAIN, chatId)) {
            if (e.path("message_id").asLong() == messageId && e.has("reply_markup")) {
                last = e;
            }
        }
        return last;
    }

    void backdate(String uuid) {
        jdbc.update("UPDATE yc_game SET modify_time = modify_time - 7000 WHERE uuid = ?", uuid);
    }

    /** In a fresh chat two players stake and the first starts the round; returns the round's message. */
    JsonNode startRound(long chatId, String command, String bet, long first, long second) throws Exception {
        openWithPlayers(chatId, first, second);
        JsonNode betMessage = post(chatId, first, command);
        long mid = betMessage.path("message_id").asLong();
        String uuid = uuidOf(betMessage);
        answer(chatId, mid, first, "/bet_money^" + bet + "^" + uuid);
        answer(chatId, mid, second, "/bet_money^" + bet + "^" + uuid);
        backdate(uuid);
        press(chatId, mid, first, "/begin_game^" + uuid);
        awaitStatus(uuid, "RUNNING");
        return betMessage;
    }

    /** A started round where each player makes the given choices, then it is settled. */
    String playRound(long chatId, String command, String bet, String[] choicesA, String[] choicesB) throws Exception {
        JsonNode betMessage = startRound(chatId, command, bet, A, B);
        long mid = betMessage.path("message_id").asLong();
        String uuid = uuidOf(betMessage);
        for (String c : choicesA) {
            press(chatId, mid, A, c + "^" + uuid);
        }
        for (String c : choicesB) {
            press(chatId, mid, B, c + "^" + uuid);
        }
        backdate(uuid);
        if (choicesB.length == 0) {
            // a player who never chooses only lets the round end once the choosing time is over
            jdbc.update("UPDATE game SET modify_time = modify_time - 130000 WHERE uuid = ?", uuid);
        }
        userPresses(MAIN, chatId, mid, A, name(A), "/end_game^" + uuid);
        awaitStatus(uuid, "FINISHED");
        return uuid;
    }

    void awaitStatus(String uuid, String status) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            if (status.equals(jdbc.queryForObject("SELECT status FROM game WHERE uuid = ?", String.class, uuid))) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("round " + uuid + " never reached " + status);
    }

    String result(String uuid) {
        return jdbc.queryForObject("SELECT result FROM yc_result WHERE uuid = ?", String.class, uuid);
    }

    Map<String, Object> bet(String uuid, long user) {
        return jdbc.queryForMap("SELECT * FROM yc_game WHERE uuid = ? AND user_id = ?", uuid, user);
    }

    String cash(long user) {
        return jdbc.queryForObject("SELECT cash FROM account WHERE user_id = ?", String.class, user);
    }

    /** Amount times multiplier less the house cut, which is rounded up (MoneyUtils.discountMoney). */
    static String pay(String bet, String multi, String cut) {
        BigDecimal gross = new BigDecimal(bet).multiply(new BigDecimal(multi)).setScale(0, RoundingMode.FLOOR);
        return gross.subtract(gross.multiply(new BigDecimal(cut)).setScale(0, RoundingMode.CEILING)).toPlainString();
    }

    /**
     * The player's stored outcome and balance: a win of {@code win} (null for a loss) is credited on
     * top of CASH less the stake.
     */
    void assertSettled(String uuid, long user, String stake, String win) {
        Map<String, Object> row = bet(uuid, user);
        if (win == null) {
            assertEquals("LOSE", row.get("result_status"), "player " + user);
            assertEquals(new BigDecimal(CASH).subtract(new BigDecimal(stake)).toPlainString(), cash(user));
        } else {
            assertEquals("WIN", row.get("result_status"), "player " + user);
            assertEquals(win, row.get("money_transfer"));
            assertEquals(new BigDecimal(CASH).subtract(new BigDecimal(stake)).add(new BigDecimal(win)).toPlainString(), cash(user));
        }
    }
}
