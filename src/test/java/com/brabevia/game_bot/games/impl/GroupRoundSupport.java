package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BotIntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Plays group rounds through the Bot API stand-in: a chat opened by the program's own licence
 * route, players with known cash, the game command, bets, start, choices and settlement.
 * The 6 s quiet windows before start and end are skipped by moving the bets' modify time back.
 * The card games play one round at a time through the fields below (its chat, message and uuid).
 */
abstract class GroupRoundSupport extends BotIntegrationTest {

    static final String MAIN = "100000001:main-bot-token";
    static final long A = 7000001L;
    static final long B = 7000002L;
    /**
     * CASH is 10W for the draw games. START_CASH is for the card games, whose stakes can double.
     */
    static final String CASH = "100000";
    static final String START_CASH = "1000000";

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbc;

    long chat;
    /**
     * This holds the cash last given by fund(). Both balance checks compare against it, so all
     * players of a round must get the same amount.
     */
    String start = START_CASH;
    int messageId;
    String uuid;

    void open(long chatId) throws Exception {
        chat = chatId;
        openChat(port, chatId);
        // a round left open in this chat by an earlier run no longer blocks a new one
        jdbc.update("update game set modify_time = modify_time - 150000 where chat_id = ? and status <> 'FINISHED'", chatId);
    }

    /** The user talks once in the group (so the program stores them), then holds the given cash. */
    void fund(long userId, String cash) throws InterruptedException {
        userSays(MAIN, chat, userId, name(userId), "hi");
        // The account row appears only once the message is handled. This polls for up to 100 × 50
        // ms = 5 s.
        for (int i = 0; i < 100 && jdbc.queryForList("select 1 from account where user_id = ?", userId).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Exactly one row must change, or the user was never stored and the balance checks would
        // mean nothing.
        assertEquals(1, jdbc.update("update account set cash = ? where user_id = ?", cash, userId));
        start = cash;
    }

    /** Opens the chat through GET /callback/expireDate and gives the players (Ann and Bob by default) CASH. */
    void openWithPlayers(long chatId, long... players) throws Exception {
        open(chatId);
        for (long user : players.length > 0 ? players : new long[]{A, B}) {
            fund(user, CASH);
        }
    }

    static String name(long user) {
        // Any user other than A is called Bob.
        return user == A ? "Ann" : "Bob";
    }

    /** Sends the game command and returns the bet message. */
    JsonNode post(long chatId, long user, String command) {
        // Entries already in the chat are skipped, so the wait matches only the answer to this
        // command.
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
        // Bet buttons read "/bet_money^amount^uuid", so the uuid is the third field of the first
        // button.
        return buttons(betMessage).get(0).split("\\^")[2];
    }

    /** Presses a button and waits for the next answer or edit of the chat. */
    static JsonNode press(long chatId, long messageId, long user, String data) {
        int skip = chat(MAIN, chatId).size();
        // A null result means no button with this data exists on the message.
        if (userPresses(MAIN, chatId, messageId, user, name(user), data) == null) {
            throw new AssertionError("no button " + data);
        }
        return await(MAIN, chatId, skip, e -> true);
    }

    /** Presses and waits for the callback answer. */
    static String answer(long chatId, long messageId, long user, String data) {
        int skip = chat(MAIN, chatId).size();
        userPresses(MAIN, chatId, messageId, user, name(user), data);
        // This waits for the callback answer rather than for an edit of the message.
        return await(MAIN, chatId, skip, e -> "callback_answer".equals(e.path("kind").asText())).path("text").asText();
    }

    /** Latest state (text and keyboard) of a bot message. */
    static JsonNode latest(long chatId, long messageId) {
        JsonNode last = null;
        for (JsonNode e : chat(MAIN, chatId)) {
            // Only entries with a keyboard count, and the last one logged wins.
            if (e.path("message_id").asLong() == messageId && e.has("reply_markup")) {
                last = e;
            }
        }
        return last;
    }

    /** Moves the round's bet rows 7 s into the past, as if nobody had acted since. */
    void backdate(String uuid) {
        // 7000 ms is one second past the 6 s quiet window that blocks start and end.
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
        // Placing the bets refreshes modify_time, so the round is backdated again before start.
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
        // The choices refresh modify_time too, so the round is backdated once more before end.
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
        // This polls every 100 ms for up to 15 s. The status is read from the database, so only
        // committed changes count.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            if (status.equals(jdbc.queryForObject("SELECT status FROM game WHERE uuid = ?", String.class, uuid))) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt is turned into an unchecked exception so callers need no throws
                // clause.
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
        // The gross is floored and the cut is rounded up. For example, 10001 × 2.5 = 25002.5
        // floors to 25002, and 1% of it (250.02) rounds up to 251, paying 24751.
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
            // On a loss the whole stake is gone and nothing comes back.
            assertEquals(new BigDecimal(CASH).subtract(new BigDecimal(stake)).toPlainString(), cash(user));
        } else {
            assertEquals("WIN", row.get("result_status"), "player " + user);
            // money_transfer holds the credited win, not the net of stake and win.
            assertEquals(win, row.get("money_transfer"));
            assertEquals(new BigDecimal(CASH).subtract(new BigDecimal(stake)).add(new BigDecimal(win)).toPlainString(), cash(user));
        }
    }

    /** Two funded players stake 10000 each and the first starts the round. */
    void playToChoose(long chatId, String command, String running, long a, long b) throws Exception {
        open(chatId);
        fund(a, START_CASH);
        fund(b, START_CASH);
        command(a, command);
        bet(a, "10000");
        bet(b, "10000");
        begin(a, running);
    }

    /** The command of the game; keeps the group message that carries the round's buttons. */
    void command(long userId, String command) {
        int skip = chat(MAIN, chat).size();
        userSays(MAIN, chat, userId, name(userId), command);
        // The round's message is the first new one carrying a "_game^" button.
        JsonNode message = await(MAIN, chat, skip, e -> e.path("reply_markup").toString().contains("_game^"));
        messageId = message.path("message_id").asInt();
        String data = message.path("reply_markup").path("inline_keyboard").get(0).get(0).path("callback_data").asText();
        // The uuid is whatever follows the last ^ of the first button.
        uuid = data.substring(data.lastIndexOf('^') + 1);
    }

    /** Presses a button of the round's message and waits for what the program answers or edits. */
    JsonNode press(long userId, String data, String fragment) {
        int skip = chat(MAIN, chat).size();
        userPresses(MAIN, chat, messageId, userId, name(userId), data);
        return awaitText(MAIN, chat, skip, fragment);
    }

    JsonNode choose(long userId, String prefix, String value, String fragment) {
        return press(userId, prefix + "^" + value + "^" + uuid, fragment);
    }

    /** Presses a choice button and waits for the program's answer to that press. */
    String act(long userId, String prefix, String value) {
        return answer(chat, messageId, userId, prefix + "^" + value + "^" + uuid);
    }

    void bet(long userId, String value) {
        // The press counts only once the bet confirmation text shows up.
        press(userId, "/bet_money^" + value + "^" + uuid, "下注成功");
    }

    /** Starts the round; returns the first page of play once the start is committed. */
    JsonNode begin(long userId, String fragment) {
        // A round opened this fast would still be inside the quiet window, so it is backdated
        // first.
        backdate(uuid);
        JsonNode running = press(userId, "/begin_game^" + uuid, fragment);
        awaitStatus(uuid, "RUNNING");
        return running;
    }

    /** Settles the round; returns the settled page once the settlement is committed. */
    JsonNode end(long userId) {
        backdate(uuid);
        JsonNode settled = press(userId, "/end_game^" + uuid, "本场结算");
        awaitStatus(uuid, "FINISHED");
        return settled;
    }

    Map<String, Object> row(long userId) {
        return bet(uuid, userId);
    }

    /** Puts the cards (a JSON list) into a hand of the player's stored round, or the banker's by the chat id. */
    void deal(long userId, String hand, String cards) {
        // The round must already have extra_info as a JSON object, so dealing is only possible
        // after playToChoose.
        JsonObject extra = JsonParser.parseString((String) row(userId).get("extra_info")).getAsJsonObject();
        extra.add(hand, JsonParser.parseString(cards));
        // Only the named hand is replaced; the other fields of extra_info are written back
        // unchanged.
        jdbc.update("update yc_game set extra_info = ? where uuid = ? and user_id = ?", extra.toString(), uuid, userId);
    }

    /** What the players won and lost together is what the house (the bot row of the chat) lost and won. */
    void assertZeroSum(long... players) {
        BigInteger sum = BigInteger.ZERO;
        for (long player : players) {
            // Each player's gain or loss is measured from the shared start cash.
            sum = sum.add(new BigInteger(cash(player)).subtract(new BigInteger(start)));
        }
        // House rows have a negative user_id (the chat id), and their transfers must cancel the
        // players' total.
        List<String> house = jdbc.queryForList("select money_transfer from yc_game where uuid = ? and user_id < 0", String.class, uuid);
        for (String transfer : house) {
            sum = sum.add(new BigInteger(transfer));
        }
        assertEquals(BigInteger.ZERO, sum);
    }

    /** A player's balance moved the way the settled status says: up on a win, down on a loss. */
    void assertSettled(long userId) {
        Map<String, Object> row = row(userId);
        // The sign of the change is matched against the status: up for WIN, down for LOSE,
        // unchanged for REVERT.
        int moved = new BigInteger(cash(userId)).compareTo(new BigInteger(start));
        String status = String.valueOf(row.get("result_status"));
        if ("WIN".equals(status)) {
            assertTrue(moved > 0, "won but balance " + cash(userId));
        } else if ("LOSE".equals(status)) {
            assertTrue(moved < 0, "lost but balance " + cash(userId));
        } else {
            assertEquals("REVERT", status);
            assertEquals(0, moved);
        }
    }
}
