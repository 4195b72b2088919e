package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BotIntegrationTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Plays one round of a group card game through the stand-in: a group opened by the program's own
 * licence route, players funded, stakes, the game's choice buttons and the settlement. The 6 s
 * "nobody followed" pauses before start and end are skipped by ageing this round's bet rows.
 */
abstract class CardRoundBase extends BotIntegrationTest {

    static final String MAIN = "100000001:main-bot-token";
    static final String START_CASH = "1000000";

    @LocalServerPort
    int port;
    @Autowired
    JdbcTemplate jdbc;

    long chat;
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
        userSays(MAIN, chat, userId, "P" + userId, "hi");
        for (int i = 0; i < 100 && jdbc.queryForList("select 1 from account where user_id = ?", userId).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, jdbc.update("update account set cash = ? where user_id = ?", cash, userId));
        start = cash;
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

    String cash(long userId) {
        return jdbc.queryForObject("select cash from account where user_id = ?", String.class, userId);
    }

    /** The command of the game; returns the group message that carries the round's buttons. */
    void command(long userId, String command) {
        int skip = chat(MAIN, chat).size();
        userSays(MAIN, chat, userId, "P" + userId, command);
        JsonNode message = await(MAIN, chat, skip, e -> e.path("reply_markup").toString().contains("_game^"));
        messageId = message.path("message_id").asInt();
        String data = message.path("reply_markup").path("inline_keyboard").get(0).get(0).path("callback_data").asText();
        uuid = data.substring(data.lastIndexOf('^') + 1);
    }

    /** Presses a button of the round's message and waits for what the program answers or edits. */
    JsonNode press(long userId, String data, String fragment) {
        int skip = chat(MAIN, chat).size();
        userPresses(MAIN, chat, messageId, userId, "P" + userId, data);
        return awaitText(MAIN, chat, skip, fragment);
    }

    JsonNode choose(long userId, String prefix, String value, String fragment) {
        return press(userId, prefix + "^" + value + "^" + uuid, fragment);
    }

    /** Presses a choice button and waits for the program's answer to that press. */
    String act(long userId, String prefix, String value) {
        int skip = chat(MAIN, chat).size();
        userPresses(MAIN, chat, messageId, userId, "P" + userId, prefix + "^" + value + "^" + uuid);
        return await(MAIN, chat, skip, e -> "callback_answer".equals(e.path("kind").asText())).path("text").asText();
    }

    void bet(long userId, String value) {
        press(userId, "/bet_money^" + value + "^" + uuid, "下注成功");
    }

    /** Moves this round's bet rows 7 s into the past, as if nobody had acted since. */
    void age() {
        jdbc.update("update yc_game set modify_time = modify_time - 7000 where uuid = ?", uuid);
    }

    /** Starts the round; returns the first page of play once the start is committed. */
    JsonNode begin(long userId, String fragment) throws InterruptedException {
        age();
        JsonNode running = press(userId, "/begin_game^" + uuid, fragment);
        awaitStatus("RUNNING");
        return running;
    }

    private void awaitStatus(String status) throws InterruptedException {
        for (int i = 0; i < 100 && !status.equals(jdbc.queryForObject("select status from game where uuid = ?", String.class, uuid)); i++) {
            Thread.sleep(50);
        }
    }

    /** Settles the round; returns the settled page once the settlement is committed. */
    JsonNode end(long userId) throws InterruptedException {
        age();
        JsonNode settled = press(userId, "/end_game^" + uuid, "本场结算");
        awaitStatus("FINISHED");
        return settled;
    }

    List<Map<String, Object>> rows() {
        return jdbc.queryForList("select user_id, bet_cash, choose, result_status, money_transfer, extra_info from yc_game where uuid = ? order by user_id", uuid);
    }

    Map<String, Object> row(long userId) {
        return jdbc.queryForMap("select * from yc_game where uuid = ? and user_id = ?", uuid, userId);
    }

    /** What the players won and lost together is what the house (the bot row of the chat) lost and won. */
    void assertZeroSum(long... players) {
        BigInteger sum = BigInteger.ZERO;
        for (long player : players) {
            sum = sum.add(new BigInteger(cash(player)).subtract(new BigInteger(start)));
        }
        List<String> house = jdbc.queryForList("select money_transfer from yc_game where uuid = ? and user_id < 0", String.class, uuid);
        for (String transfer : house) {
            sum = sum.add(new BigInteger(transfer));
        }
        assertEquals(BigInteger.ZERO, sum);
    }

    /** A player's balance moved the way the settled status says: up on a win, down on a loss. */
    void assertSettled(long userId) {
        Map<String, Object> row = row(userId);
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
