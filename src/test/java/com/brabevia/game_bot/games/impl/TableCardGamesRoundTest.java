/*
 * Four table card games are each played by two players in one group through the inherited round
 * helpers: the players take opposite sides, the round is ended, and the dealt result is read back
 * as JSON. Each test works out the winning side from the cards, using the same rules the game
 * uses. It then checks that side against the result and checks each player's status and balance
 * with assertPaid. The stake is always 10000.
 */
package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabevia.game_bot.utils.MoneyUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Baccarat, dragon-tiger, red-black and brave niuniu: pick a side, settle against the cards dealt. */
class TableCardGamesRoundTest extends GroupRoundSupport {

    private static final long A = 8000101L;
    private static final long B = 8000102L;

    /**
     * Parses the JSON text that result(uuid) returns for the round the support class is tracking.
     */
    private JsonObject result() {
        return JsonParser.parseString(result(uuid)).getAsJsonObject();
    }

    /** Baccarat points of the hand: ace 1, two to nine as shown, tens and faces 0 (no third card is blank); the last digit of the sum. */
    private static int points(JsonObject result, String... cards) {
        int sum = 0;
        for (String card : cards) {
            String rank = result.get(card).getAsString();
            // Empty means no third card and counts 0, as do "10", J, Q and K; A is 1 and any other
            // rank is its number. For example 7, 8 and an empty third card sum to 15, which gives
            // 5 points.
            sum += rank.isEmpty() || rank.equals("10") || "JQK".contains(rank) ? 0 : rank.equals("A") ? 1 : Integer.parseInt(rank);
        }
        return sum % 10;
    }

    /** The balance is the start, less the stake, plus the payout of a win or the stake of a refund. */
    private void assertPaid(long userId, String expectedStatus) {
        var row = row(userId);
        assertEquals(expectedStatus, row.get("result_status"));
        // The amount returned on top of the lost stake: a win pays whatever the row recorded in
        // money_transfer, a refund gives back exactly the 10000 stake, and any other status
        // returns 0.
        String back = switch (expectedStatus) {
            case "WIN" -> (String) row.get("money_transfer");
            case "REVERT" -> "10000";
            default -> "0";
        };
        // A REVERT therefore ends at START_CASH - 10000 + 10000, the starting balance.
        assertEquals(MoneyUtils.add(MoneyUtils.subtract(START_CASH, "10000"), back), cash(userId));
    }

    @Test
    void baccaratPaysTheSideTheDrawnHandsGive() throws Exception {
        playToChoose(-8000101L, "/bjl", "选择中", A, B);
        choose(A, "/bjl_game", "庄赢", "庄赢");
        choose(B, "/bjl_game", "闲赢", "闲赢");
        end(A);

        JsonObject r = result();
        int banker = points(r, "hostOne", "hostTwo", "hostExtra");
        int player = points(r, "guestOne", "guestTwo", "guestExtra");
        // Equal points mean a tie, and a tie refunds both sides in the checks below.
        String main = banker > player ? "庄赢" : player > banker ? "闲赢" : "和";
        assertEquals(main, r.get("mainResult").getAsString());
        assertPaid(A, main.equals("庄赢") ? "WIN" : main.equals("和") ? "REVERT" : "LOSE");
        assertPaid(B, main.equals("闲赢") ? "WIN" : main.equals("和") ? "REVERT" : "LOSE");
    }

    @Test
    void dragonTigerPaysTheHigherCard() throws Exception {
        playToChoose(-8000102L, "/lhd", "选择中", A, B);
        choose(A, "/lhd_game", "龙", "龙");
        choose(B, "/lhd_game", "和", "和");
        end(A);

        JsonObject r = result();
        // Both cards are valued with LhdGame's own getCardValue so the test ranks them the same
        // way the game does. An equal pair makes the dragon pick lose and the tie pick win.
        int dragon = LhdGame.getCardValue(r.get("dragon").getAsString());
        int tiger = LhdGame.getCardValue(r.get("tiger").getAsString());
        assertPaid(A, dragon > tiger ? "WIN" : "LOSE");
        assertPaid(B, dragon == tiger ? "WIN" : "LOSE");
    }

    @Test
    void redBlackPaysTheDrawnSuit() throws Exception {
        playToChoose(-8000103L, "/hhdz", "选择中", A, B);
        choose(A, "/hh_game", "红桃", "红桃");
        choose(B, "/hh_game", "王", "王");
        end(A);

        String type = result().get("type").getAsString();
        assertPaid(A, type.equals("红桃") ? "WIN" : "LOSE");
        assertPaid(B, type.equals("王") ? "WIN" : "LOSE");
    }

    @Test
    void braveNiuniuPaysTheSeatsThatBeatTheBanker() throws Exception {
        playToChoose(-8000104L, "/ygnn", "选择中", A, B);
        choose(A, "/ygnn_game", "不败青龙", "不败青龙");
        choose(B, "/ygnn_game", "永恒玄武", "永恒玄武");
        end(A);

        JsonObject r = result();
        assertPaid(A, ygnnStatus(r.get("dragonResult").getAsString()));
        assertPaid(B, ygnnStatus(r.get("turtleResult").getAsString()));
    }

    /**
     * YgnnGame.WIN maps to WIN and YgnnGame.DRAW to REVERT; every other seat result counts as
     * LOSE.
     */
    private static String ygnnStatus(String seatResult) {
        return YgnnGame.WIN.equals(seatResult) ? "WIN" : YgnnGame.DRAW.equals(seatResult) ? "REVERT" : "LOSE";
    }
}
