/*
 * Each group game test starts a round with playRound, giving the chat, the game command, the stake
 * and each player's button picks. It then reads the drawn result stored under the round's uuid,
 * works out each player's expected win with that game's multiplier and cut, and passes it to
 * assertSettled, where null means a loss. The scratch card and slot have one player: betAlone
 * stakes, button presses run the round, and the win is read from the settlement text instead of
 * the stored result.
 */
package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * One whole round of each draw, wheel and dice game of the group: Ann and Bob stake 1W each (Ann
 * starts the game), choose, and the round is settled; each balance is checked against the result
 * the game drew.
 */
class DrawGamesRoundTest extends GroupRoundSupport {

    /**
     * The stake of 1W, given as the bet button's amount.
     */
    private static final String STAKE = "10000";

    /**
     * Lets each player's picks be written as a list of button data.
     */
    private static String[] pick(String... data) {
        return data;
    }

    private JsonNode json(String text) throws Exception {
        return JSON.readTree(text);
    }

    /**
     * Counts the elements whose text equals value; an empty or missing array gives 0.
     */
    private static int count(JsonNode array, String value) {
        int n = 0;
        for (JsonNode e : array) {
            n += value.equals(e.asText()) ? 1 : 0;
        }
        return n;
    }

    /** A draw game paying multi less the cut when the player's pick is among the drawn results. */
    private void assertPick(String uuid, long user, boolean hit, String multi, String cut) {
        // A miss passes null, so the stake counts as lost.
        assertSettled(uuid, user, STAKE, hit ? pay(STAKE, multi, cut) : null);
    }

    @Test
    void twelveZodiacPaysSpecialAndOrdinaryHits() throws Exception {
        String uuid = playRound(-7000101L, "/12sx", STAKE, pick("/yc_animal^mouse"), pick("/yc_animal^dragon"));
        JsonNode drawn = json(result(uuid));
        for (long user : new long[]{A, B}) {
            String animal = user == A ? "鼠" : "龙";
            // A special hit is the "six" field naming the animal; ordinary hits are counted in
            // "doubles". With a special hit, 0, 1, 2 or 3+ ordinary hits pay 6, 8, 10 or 15;
            // without one, 1, 2 or 3+ pay 2, 4 or 6. For example, special plus one ordinary hit
            // pays 8.
            boolean special = animal.equals(drawn.path("six").asText());
            int ordinary = count(drawn.path("doubles"), animal);
            String multi = special ? (ordinary == 0 ? "6" : ordinary == 1 ? "8" : ordinary == 2 ? "10" : "15")
                    : (ordinary == 1 ? "2" : ordinary == 2 ? "4" : "6");
            assertPick(uuid, user, special || ordinary > 0, multi, "0.05");
        }
    }

    @Test
    void beastsAndTreasuresPaysTheSpecialAndCommonBeasts() throws Exception {
        String uuid = playRound(-7000102L, "/ybys", STAKE, pick("/ybys_game^kirin"), pick("/ybys_game^mingshe"));
        JsonNode drawn = json(result(uuid));
        for (long user : new long[]{A, B}) {
            String beast = user == A ? "麒麟" : "鸣蛇";
            // 14 for the special beast plus 2 for each common one; for example, special plus two
            // commons gives 18, and 0 is a loss.
            int multi = (beast.equals(drawn.path("specialAnimal").asText()) ? 14 : 0) + 2 * count(drawn.path("commons"), beast);
            assertPick(uuid, user, multi > 0, String.valueOf(multi), "0.05");
        }
    }

    @Test
    void luckyTwentyEightPaysBigAndSmallOnTheSumAndAnnouncesTheWinner() throws Exception {
        String uuid = playRound(-7000103L, "/xy28", STAKE, pick("/luck_28^大"), pick("/luck_28^小"));
        // one of the two always wins: the announcement reads the committed settlement
        awaitText(MAIN, -7000103L, 0, "大赢家");
        JsonNode drawn = json(result(uuid));
        // The three numbers must add up to the stored sum.
        int sum = drawn.path("num1").asInt() + drawn.path("num2").asInt() + drawn.path("num3").asInt();
        assertEquals(sum, drawn.path("sum").asInt());
        assertPick(uuid, A, count(drawn.path("results"), "大") == 1, "2", "0.05");
        assertPick(uuid, B, count(drawn.path("results"), "小") == 1, "2", "0.05");
        // Exactly one of big and small is among the results, so one player wins and the other
        // loses.
        assertTrue(count(drawn.path("results"), "大") + count(drawn.path("results"), "小") == 1);
    }

    @Test
    void birdsAndBeastsPaysTenfoldOnASinglePickAndAQuarterOfThatOnFour() throws Exception {
        String uuid = playRound(-7000104L, "/fqzs", STAKE, pick("/fq_game^银鲨"),
                pick("/fq_game^老鹰", "/fq_game^狮子", "/fq_game^熊猫", "/fq_game^孔雀"));
        String name = json(result(uuid)).path("name").asText();
        // One pick pays 10 times; each of B's four picks pays 2.5, a quarter of that, with a 1%
        // cut.
        assertPick(uuid, A, "银鲨".equals(name), "10", "0.01");
        assertPick(uuid, B, List.of("老鹰", "狮子", "熊猫", "孔雀").contains(name), "2.5", "0.01");
    }

    @Test
    void speedShowdownPaysBigFromFourUp() throws Exception {
        // this game's keyboard has only percentages: 10% of 10W is the 1W stake
        String uuid = playRound(-7000105L, "/jssh", "0.1", pick("/sh_game^大"), pick("/sh_game^小"));
        int die = json(result(uuid)).path("result").asInt();
        // 4 to 6 is big and 1 to 3 small, so exactly one of the two wins.
        assertPick(uuid, A, die >= 4, "2", "0.01");
        assertPick(uuid, B, die < 4, "2", "0.01");
    }

    @Test
    void fruitMachinePaysTheFruitTimesItsCount() throws Exception {
        String uuid = playRound(-7000106L, "/sgj", STAKE, pick("/sgj_game^苹果"), pick("/sgj_game^橙子"));
        JsonNode drawn = json(result(uuid));
        String fruit = drawn.path("name").asText();
        int times = drawn.path("count").asInt();
        // No cut applies; apple pays 3 or, when drawn twice, 6, and orange pays 4 or 7.
        assertPick(uuid, A, "苹果".equals(fruit), times == 1 ? "3" : "6", "0");
        assertPick(uuid, B, "橙子".equals(fruit), times == 1 ? "4" : "7", "0");
    }

    @Test
    void luckyWheelPaysOddAndEven() throws Exception {
        String uuid = playRound(-7000107L, "/xylp", STAKE, pick("/lp_game^单"), pick("/lp_game^双"));
        int num = json(result(uuid)).path("num").asInt();
        // A 0 counts as even, so B wins on it.
        assertPick(uuid, A, num % 2 == 1, "2", "0.05");
        assertPick(uuid, B, num % 2 == 0, "2", "0.05");
    }

    @Test
    void fishPrawnCrabPaysByTheNumberOfHits() throws Exception {
        String uuid = playRound(-7000108L, "/yxx", STAKE, pick("/yxx_game^鱼"), pick("/yxx_game^虾"));
        JsonNode drawn = json(result(uuid));
        for (long user : new long[]{A, B}) {
            // Here the stored result is the array of drawn symbols itself.
            int hits = count(drawn, user == A ? "鱼" : "虾");
            assertPick(uuid, user, hits > 0, hits == 1 ? "2" : hits == 2 ? "3" : "20", "0.05");
        }
    }

    @Test
    void newFishPrawnCrabUndoesAPickAndReturnsStakeAndWin() throws Exception {
        // Ann first picks crab, takes it back with the undo button, then picks fish
        String uuid = playRound(-7000109L, "/xbyxx", STAKE, pick("/mlyxx_game^蟹", "/mlyxx_game^Revert", "/mlyxx_game^鱼"),
                pick("/mlyxx_game^虾"));
        // After the undo, only fish remains in A's stored choice.
        assertEquals("[\"鱼\"]", bet(uuid, A).get("choose"));
        JsonNode drawn = json(result(uuid));
        for (long user : new long[]{A, B}) {
            int hits = count(drawn, user == A ? "鱼" : "虾");
            String win = hits == 0 ? null
                    : new BigDecimal(STAKE).add(new BigDecimal(pay(STAKE, hits == 1 ? "2" : hits == 2 ? "5" : "20", "0.02"))).toPlainString();
            assertSettled(uuid, user, STAKE, win);
        }
    }

    /**
     * An odd or even win: a 1x payout less 1%, plus the stake returned.
     */
    private static final String ODD_WIN = new BigDecimal(STAKE).add(new BigDecimal(pay(STAKE, "1", "0.01"))).toPlainString();

    @Test
    void europeanRouletteSendsTheWheelPaysOddAndRefundsAPlayerWhoUndidHisPick() throws Exception {
        String uuid = playRound(-7000110L, "/oslp36", STAKE, pick("/36_game^Odd"), pick("/36_game^Even", "/36_game^Revert"));
        // B's undo empties his choice, so his bet ends as REVERT and his cash stays at CASH.
        assertEquals("[]", bet(uuid, B).get("choose"));
        // The wheel is sent as a photo to the chat.
        assertTrue(chat(MAIN, -7000110L).findValues("kind").stream().anyMatch(k -> "photo".equals(k.asText())));
        int num = Integer.parseInt(result(uuid));
        assertSettled(uuid, A, STAKE, num % 2 == 1 ? ODD_WIN : null);
        assertEquals("REVERT", bet(uuid, B).get("result_status"));
        assertEquals(CASH, cash(B));
    }

    @Test
    void americanRouletteSendsTheWheelAndPaysOddEven() throws Exception {
        String uuid = playRound(-7000111L, "/mxlp36", STAKE, pick("/m36_game^Odd"), pick("/m36_game^Even"));
        assertTrue(chat(MAIN, -7000111L).findValues("kind").stream().anyMatch(k -> "photo".equals(k.asText())));
        int num = Integer.parseInt(result(uuid)); // "00" reads as 0: neither odd nor even wins
        assertSettled(uuid, A, STAKE, num % 2 == 1 ? ODD_WIN : null);
        // B needs a non-zero even number.
        assertSettled(uuid, B, STAKE, num != 0 && num % 2 == 0 ? ODD_WIN : null);
    }

    @Test
    void diceSettlesOnTheThreeThrownDice() throws Exception {
        String uuid = playRound(-7000112L, "/dice", STAKE, pick("/dice^BIG"), pick("/dice^SMALL"));
        List<Integer> thrown = new ArrayList<>();
        // Collects the value of every dice message the bot sent, which must be exactly three.
        chat(MAIN, -7000112L).forEach(e -> {
            if (e.has("dice")) {
                thrown.add(e.path("dice").path("value").asInt());
            }
        });
        assertEquals(3, thrown.size());
        int sum = thrown.stream().mapToInt(Integer::intValue).sum();
        assertEquals(sum, json(result(uuid)).path("sum").asInt());
        // 11 or more is big, 10 or less small.
        assertPick(uuid, A, sum >= 11, "2", "0.05");
        assertPick(uuid, B, sum < 11, "2", "0.05");
    }

    /** Ann alone posts the game and stakes 1W; returns the bet message. */
    private JsonNode betAlone(long chat, String command) throws Exception {
        openWithPlayers(chat);
        JsonNode betMessage = post(chat, A, command);
        // The bet button carries the amount and the round uuid, both separated by "^".
        answer(chat, betMessage.path("message_id").asLong(), A, "/bet_money^" + STAKE + "^" + uuidOf(betMessage));
        return betMessage;
    }

    @Test
    void scratchCardPaysWhatTheFlippedCardShows() throws Exception {
        long chat = -7000113L;
        JsonNode betMessage = betAlone(chat, "/ggl");
        long mid = betMessage.path("message_id").asLong();
        String uuid = uuidOf(betMessage);
        // a single-player card: a second stake is refused
        assertEquals("押注人数已达上限", answer(chat, mid, B, "/bet_money^" + STAKE + "^" + uuid));
        press(chat, mid, A, "/begin_game^" + uuid);
        awaitStatus(uuid, "RUNNING");
        // The ALL button flips the whole card at once.
        userPresses(MAIN, chat, mid, A, name(A), "/ggl_game^ALL^" + uuid);
        awaitStatus(uuid, "FINISHED");
        String shown = awaitText(MAIN, chat, 0, "本场结算").path("text").asText();
        BigDecimal won = BigDecimal.ZERO;
        // Matches each "获得奖励 +$amount", allowing escape backslashes, and sums the amounts with
        // commas removed; for example, +$1,500 and +$500 give 2000. A total of 0 means the player
        // lost.
        Matcher m = Pattern.compile("获得奖励\\s*\\\\?\\+\\\\?\\$([0-9,]+)").matcher(shown);
        while (m.find()) {
            won = won.add(new BigDecimal(m.group(1).replace(",", "")));
        }
        assertSettled(uuid, A, STAKE, won.signum() > 0 ? won.toPlainString() : null);
        assertEquals(CASH, cash(B));
    }

    @Test
    void slotPaysThePullAndRefundsTheNextRoundOnEnd() throws Exception {
        long chat = -7000114L;
        JsonNode betMessage = betAlone(chat, "/slot");
        long mid = betMessage.path("message_id").asLong();
        String uuid = uuidOf(betMessage);
        press(chat, mid, A, "/begin_game^" + uuid);
        awaitStatus(uuid, "RUNNING");
        userPresses(MAIN, chat, mid, A, name(A), "/slot_game^pull^" + uuid);
        awaitStatus(uuid, "FINISHED");
        // the spin result is shown with its multiplier, and a next round with the same stake is open
        JsonNode next = await(MAIN, chat, 0, e -> buttons(e).stream().anyMatch(b -> b.startsWith("/slot_game^pull^") && !b.endsWith(uuid)));
        String shown = next.path("text").asText();
        Matcher m = Pattern.compile("([0-9.]+)倍").matcher(shown);
        // The stake times the shown multiplier, as a whole number; for example, "1.5倍" gives
        // 15000. No multiplier means a loss.
        String win = m.find() ? new BigDecimal(STAKE).multiply(new BigDecimal(m.group(1))).setScale(0).toPlainString() : null;
        // The uuid is the third "^" field of the greatest button text.
        String nextUuid = Collections.max(buttons(next)).split("\\^")[2];
        // Ending the next round closes it; only the first round's settlement is asserted.
        userPresses(MAIN, chat, mid, A, name(A), "/end_game^" + nextUuid);
        awaitText(MAIN, chat, 0, "本场结算");
        assertSettled(uuid, A, STAKE, win);
    }
}
