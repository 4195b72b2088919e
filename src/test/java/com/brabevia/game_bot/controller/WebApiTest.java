/*
 * End-to-end tests of the web API over HTTP, each sending requests signed for a freshly made user
 * id. They cover the login check and its black and skip lists, the account's cash after recharges,
 * withdrawals and address-book changes, payment orders, and personal and scheduled global dice
 * games. Cash is read back after each step, so every expected balance follows from the starting
 * cash of 2 and the amounts moved. The global dice test calls the scheduler job directly and
 * rewrites a round's open time through JdbcTemplate, so a draw happens without waiting.
 */
package com.brabevia.game_bot.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.utils.GsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.reflect.TypeToken;

class WebApiTest extends WebApiTestBase {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    @Autowired
    private SchedulerJob schedulerJob;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static long newUserId() {
        // Gives ids from 13000000 up to 13099998; tests that need a second or third user add 1 or
        // 2 to a new id.
        return 13000000 + System.nanoTime() % 99999;
    }

    /** A well-formed Tron address (0x41, 20 bytes, 4 check bytes, Base58) made from the seed. */
    private static String tronAddress(int seed) throws Exception {
        byte[] payload = new byte[21];
        payload[0] = 0x41;
        // Every one of the 20 address bytes is the seed, so seeds 1, 2 and 3 give three different
        // valid addresses.
        Arrays.fill(payload, 1, 21, (byte) seed);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The check bytes are the first four bytes of a double SHA-256 of the 21-byte payload.
        byte[] check = sha.digest(sha.digest(payload));
        byte[] full = Arrays.copyOf(payload, 25);
        System.arraycopy(check, 0, full, 21, 4);
        StringBuilder sb = new StringBuilder();
        BigInteger value = new BigInteger(1, full);
        // Repeated division by 58, taking digits from the lowest up; the first byte, 0x41, is
        // non-zero, so no leading '1' characters are needed.
        while (value.signum() > 0) {
            BigInteger[] qr = value.divideAndRemainder(BigInteger.valueOf(58));
            sb.insert(0, ALPHABET.charAt(qr[1].intValue()));
            value = qr[0];
        }
        return sb.toString();
    }

    private void setList(String key, long userId, boolean add) {
        // Read past the cache so the current stored set is changed.
        Set<Long> ids = sysConfigService.getValueNoCache(key, new HashSet<>(), new TypeToken<HashSet<Long>>() {
        });
        if (add) {
            ids.add(userId);
        } else {
            ids.remove(userId);
        }
        sysConfigService.upsertConfig(key, GsonUtils.toJsonString(ids));
        // The cache is cleared so the login check sees the change on the very next request.
        sysConfigService.invalidCache(key);
    }

    @Test
    void theLoginCheckLetsInOnlyUsersSignedByTheBotToken() throws Exception {
        long userId = newUserId();
        assertEquals(401, send("GET", "/account/query/" + userId, null, null).statusCode());
        // Both a request without login data and one signed with a different bot token are refused
        // with 401.
        assertEquals(401, send("GET", "/account/query/" + userId, initData(userId, "1:another-token"), null).statusCode());

        // a new user is stored with the starting cash
        assertEquals("2", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());

        setList("user_black_list", userId, true);
        try {
            // A user on the black list is refused with 403 even with valid login data; the finally
            // block takes the user off the list again.
            assertEquals(403, send("GET", "/account/query/" + userId, initData(userId, gambleToken), null).statusCode());
        } finally {
            setList("user_black_list", userId, false);
        }
        long skipped = newUserId() + 1;
        setList("user_skip_validate_list", skipped, true);
        try {
            // A user on the skip list gets through even with login data signed by the wrong token.
            assertEquals(200, send("GET", "/account/query/" + skipped, initData(skipped, "1:another-token"), null).statusCode());
        } finally {
            setList("user_skip_validate_list", skipped, false);
        }

        long posted = newUserId() + 2;
        String body = "{\"id\":" + posted + ",\"first_name\":\"Posted\",\"is_bot\":false}";
        // The first init of this user returns true, and a repeat returns false because the user
        // already exists.
        assertTrue(JSON.readTree(send("POST", "/user/init/", initData(userId, gambleToken), body).body()).path("data").asBoolean());
        assertFalse(JSON.readTree(send("POST", "/user/init/", initData(userId, gambleToken), body).body()).path("data").asBoolean());
    }

    @Test
    void rechargeAddressBookAndWithdrawal() throws Exception {
        long userId = newUserId();
        // A negative recharge is refused; 100 on top of the starting 2 gives 102.
        assertEquals(500, call("GET", "/account/recharge/" + userId + "/-1", userId).path("code").asInt());
        assertTrue(call("GET", "/account/recharge/" + userId + "/100", userId).path("data").asBoolean());
        assertEquals("102", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());

        // A 3 USDT withdrawal is refused, while 10 is refused here only because no address has
        // been saved yet.
        assertEquals(500, call("POST", "/account/take/usdt/" + userId + "/3", userId).path("code").asInt());
        // no default address yet
        assertEquals(500, call("POST", "/account/take/usdt/" + userId + "/10", userId).path("code").asInt());

        String first = tronAddress(1);
        String second = tronAddress(2);
        // Swapping the first two characters for a single T leaves a string one character short, so
        // the address is refused.
        assertEquals(500, call("POST", "/address/create/" + userId + "/T" + first.substring(2), userId).path("code").asInt());
        call("POST", "/address/create/" + userId + "/" + first, userId);
        call("POST", "/address/create/" + userId + "/" + second, userId);
        JsonNode list = call("GET", "/address/list/" + userId, userId).path("data");
        assertEquals(2, list.size());
        // The first address saved becomes the default; setting the second as default, and then
        // editing it to the third, moves the default along.
        assertEquals(first, call("GET", "/address/default/address/" + userId, userId).path("data").path("address").asText());
        long secondId = list.get(1).path("id").asLong();
        call("POST", "/address/set/default/" + secondId + "/" + userId, userId);
        assertEquals(second, call("GET", "/address/default/address/" + userId, userId).path("data").path("address").asText());
        String third = tronAddress(3);
        call("POST", "/address/update/" + secondId + "/" + userId + "/" + third, userId);
        assertEquals(third, call("GET", "/address/default/address/" + userId, userId).path("data").path("address").asText());

        // 10 USDT and the fee of 1 leave the balance; the withdrawal is recorded, not yet recognized
        assertEquals(200, call("POST", "/account/take/usdt/" + userId + "/10", userId).path("code").asInt());
        // 102 minus the 10 withdrawn and the fee of 1 leaves 91, and txCode 0 marks it as not yet
        // recognized.
        assertEquals("91", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());
        JsonNode history = call("GET", "/account/take/history/usdt/" + userId + "/1/10", userId).path("data");
        assertEquals(1, history.path("totalCount").asInt());
        assertEquals(third, history.path("list").get(0).path("toAddress").asText());
        assertEquals(0, history.path("list").get(0).path("txCode").asInt());
        // 95 plus the fee is more than the 91 left.
        assertEquals(500, call("POST", "/account/take/usdt/" + userId + "/95", userId).path("code").asInt());

        // deleting the default makes the remaining address the default
        call("DELETE", "/address/delete/" + secondId + "/" + userId, userId);
        assertEquals(first, call("GET", "/address/default/address/" + userId, userId).path("data").path("address").asText());
    }

    @Test
    void ordersAreCreatedUnpaidAndListed() throws Exception {
        long userId = newUserId();
        assertEquals(500, call("POST", "/order/create/" + userId + "/-1", userId).path("code").asInt());
        JsonNode order = call("POST", "/order/create/" + userId + "/15", userId).path("data");
        assertEquals("15", order.path("money").asText());
        assertEquals("未完成", order.path("state").asText());
        assertFalse(order.path("payAddress").asText().isEmpty());

        String orderId = order.path("orderId").asText();
        assertEquals(orderId, call("GET", "/order/query/" + userId + "/" + orderId, userId).path("data").path("orderId").asText());
        // Looking up the order under another user id returns null data.
        assertTrue(call("GET", "/order/query/" + (userId + 1) + "/" + orderId, userId).path("data").isNull());
        JsonNode history = call("GET", "/order/history/" + userId + "/1/10", userId).path("data");
        assertEquals(1, history.path("totalCount").asInt());
        assertEquals(orderId, history.path("list").get(0).path("orderId").asText());
    }

    @Test
    void aPersonalDiceGameIsSettledOnTheDiceDrawn() throws Exception {
        long userId = newUserId();
        call("GET", "/account/recharge/" + userId + "/100", userId);
        String gameId = call("GET", "/dice/start/" + userId, userId).path("data").asText();

        // 17 is odd, 18 even, each paying twice the stake
        call("GET", "/dice/bet/" + gameId + "/17/10", userId);
        call("GET", "/dice/bet/" + gameId + "/18/10", userId);
        // Two bets of 10 take 102 down to 82.
        assertEquals("82", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());
        call("GET", "/dice/revert/" + gameId + "/18", userId);
        assertEquals(1, call("GET", "/dice/query/" + gameId, userId).path("data").path("betInfo").size());
        call("GET", "/dice/revertAll/" + gameId, userId);
        // Taking back one bet and then all of them restores the full 102.
        assertEquals("102", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());
        // A stake of 1000 is more than the balance, so the bet is refused.
        assertEquals(500, call("GET", "/dice/bet/" + gameId + "/17/1000", userId).path("code").asInt());

        call("GET", "/dice/bet/" + gameId + "/17/10", userId);
        call("GET", "/dice/bet/" + gameId + "/18/10", userId);
        assertTrue(call("GET", "/dice/end/" + gameId, userId).path("data").asBoolean());
        JsonNode game = call("GET", "/dice/query/" + gameId, userId).path("data");
        int sum = 0;
        for (JsonNode die : game.path("outCome")) {
            sum += die.asInt();
        }
        // Odd and even are both covered, so exactly one of the two bets matches the parity of the
        // dice sum.
        assertTrue(game.path("matchBetId").toString().contains(sum % 2 == 0 ? "18" : "17"));
        assertEquals("20", game.path("win").asText());
        // Paid 20 for the winning bet of 10 against 20 staked, so the balance is back to 102.
        assertEquals("102", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());

        assertEquals(1, call("GET", "/dice/history/" + userId + "/1/10", userId).path("data").path("totalCount").asInt());
        assertEquals(1, call("GET", "/dice/statistics/" + userId, userId).path("data").path("totalCount").asInt());
        // The display table is keyed by bet id; entry 15 is checked for its label.
        assertEquals("大", call("GET", "/dice/display", userId).path("data").path("15").path("display").asText());
        assertTrue(send("GET", "/v3/api-docs", null, null).body().contains("/dice/global/bet/{userId}/{number}/{chooseId}/{bet}"));
    }

    @Test
    void theGlobalDiceRoundIsDrawnOnTheScheduleAndSettlesEveryBet() throws Exception {
        long userId = newUserId();
        call("GET", "/account/recharge/" + userId + "/100", userId);
        // The first run makes sure an open round exists, whose number is then read.
        schedulerJob.scheduleGlobalDice();
        JsonNode open = call("GET", "/dice/global/latest/results", userId).path("data");
        int number = open.get(0).path("number").asInt();

        call("GET", "/dice/global/bet/" + userId + "/" + number + "/17/10", userId);
        call("GET", "/dice/global/bet/" + userId + "/" + number + "/18/10", userId);
        call("GET", "/dice/global/revert/" + userId + "/" + number + "/18", userId);
        // Two bets of 10, with one taken back, leave 92.
        assertEquals("92", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());
        call("GET", "/dice/global/revertAll/" + userId + "/" + number, userId);
        assertEquals("102", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());
        call("GET", "/dice/global/bet/" + userId + "/" + number + "/17/10", userId);
        call("GET", "/dice/global/bet/" + userId + "/" + number + "/18/10", userId);

        // the round's time has come: the next run draws it and settles the bets
        jdbcTemplate.update("UPDATE dice_global_result SET open_time = 0 WHERE number = ?", number);
        schedulerJob.scheduleGlobalDice();
        JsonNode game = call("GET", "/dice/global/query/" + userId + "/" + number, userId).path("data");
        assertEquals("FINISHED", game.path("status").asText());
        assertEquals("20", game.path("win").asText());
        // The winning bet pays 20 against the 20 staked, leaving 102.
        assertEquals("102", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());
        // a drawn round takes no more bets
        call("GET", "/dice/global/bet/" + userId + "/" + number + "/17/10", userId);
        // The balance does not change, which shows the bet on the drawn round was not taken.
        assertEquals("102", call("GET", "/account/query/" + userId, userId).path("data").path("cash").asText());

        assertTrue(call("GET", "/dice/global/result/1/100", userId).path("data").path("list").toString().contains("\"number\":" + number));
        // Drawing the round opens a newer one with a higher number.
        assertTrue(call("GET", "/dice/global/latest/results", userId).path("data").get(0).path("number").asInt() > number);
        assertEquals(1, call("GET", "/dice/global/history/" + userId + "/1/10", userId).path("data").path("totalCount").asInt());
    }
}
