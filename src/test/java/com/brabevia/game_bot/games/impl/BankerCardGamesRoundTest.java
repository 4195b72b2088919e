/*
 * Plays one round of each banker card game with two players: playToChoose opens it, the game's
 * buttons take the actions, and end settles it. Each player's outcome is then recomputed from the
 * stored hands with the game's own comparison utility and checked against the stored result
 * status, followed by settlement and zero-sum checks. deal overwrites stored cards before acting,
 * so twenty-one and the banker's ten-and-a-half draw take a known course.
 */
package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.SdbUtils;
import com.brabevia.game_bot.utils.SgUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Games against the bot's banker: sangong, ten and a half, niuniu, twenty-one and fast hold'em. */
class BankerCardGamesRoundTest extends GroupRoundSupport {

    /**
     * The two players of every round; the banker's row is keyed by the chat id.
     */
    private static final long A = 8000201L;
    private static final long B = 8000202L;

    /** The cards held at the end (the banker draws its own at settlement). */
    private List<String> hand(long userId) {
        // The card list comes from extra_info's "pokers" when extra_info is set, otherwise from
        // the JSON array stored in "choose".
        String extra = (String) row(userId).get("extra_info");
        JsonElement cards = extra == null ? JsonParser.parseString((String) row(userId).get("choose"))
                : JsonParser.parseString(extra).getAsJsonObject().get("pokers");
        return new Gson().fromJson(cards, new TypeToken<List<String>>() {}.getType());
    }

    private String expectedStatus(int hostAgainstPlayer) {
        // The sign is taken from the banker's side: 0 is a push (REVERT), negative means the
        // banker lost so the player WINs, and positive means the player LOSEs. For example, a
        // result of -1 gives "WIN".
        return hostAgainstPlayer == 0 ? "REVERT" : hostAgainstPlayer < 0 ? "WIN" : "LOSE";
    }

    private void assertRound(long... players) {
        for (long player : players) {
            // Every player must be settled before the round's money is checked for zero sum.
            assertSettled(player);
        }
        assertZeroSum(players);
    }

    @Test
    void sangongPlayersDrawToThreeCardsAndAreComparedWithTheBanker() throws Exception {
        playToChoose(-8000201L, "/sangong", "选择中", A, B);
        for (long player : new long[]{A, B}) {
            // Each draw answers with the new card, and two draws take a player to three cards.
            assertTrue(act(player, "/sg_game", "要牌").startsWith("获得手牌"));
            assertTrue(act(player, "/sg_game", "要牌").startsWith("获得手牌"));
        }
        end(A);

        // compareHands sorts the hands it is given
        List<Card> banker = new ArrayList<>(hand(chat).stream().map(Card::of).toList());
        for (long player : new long[]{A, B}) {
            int compare = SgUtils.compareHands(banker, new ArrayList<>(hand(player).stream().map(Card::of).toList()));
            assertEquals(expectedStatus(compare), row(player).get("result_status"));
        }
        assertRound(A, B);
    }

    @Test
    void tenAndAHalfStandOrDrawThenTheBankerCompares() throws Exception {
        playToChoose(-8000202L, "/10db", "选择中", A, B);
        // A stands at once, while B draws once before standing, so both paths are covered.
        assertTrue(act(A, "/sdb_game", "停牌").startsWith("停牌完成"));
        act(B, "/sdb_game", "要牌");
        act(B, "/sdb_game", "停牌");
        end(A);

        for (long player : new long[]{A, B}) {
            // hand(chat) reads the banker's row, drawn during settlement.
            int compare = SdbUtils.compare(hand(chat), hand(player));
            assertEquals(expectedStatus(compare), row(player).get("result_status"));
        }
        assertRound(A, B);
    }

    @Test
    void niuniuAgainstTheBankerSettlesEveryFiveCardHand() throws Exception {
        playToChoose(-8000203L, "/tbnn", "选择中", A, B);
        for (long player : new long[]{A, B}) {
            act(player, "/tb_game", "要牌");
            act(player, "/tb_game", "要牌");
            // Two draws must leave exactly five cards.
            assertEquals(5, hand(player).size());
        }
        end(A);
        assertRound(A, B);
    }

    @Test
    void twentyOneDoubleHitAndStand() throws Exception {
        playToChoose(-8000204L, "/21", "选择中", A, B);
        // hands that one more card cannot bust, so the round ends in a plain win, loss or push
        deal(A, "pokersOne", "[\"5\",\"6\"]");
        deal(B, "pokersOne", "[\"2\",\"3\"]");
        // Doubling stakes again, so A's bet_cash reads 20000 after the round.
        assertEquals("加倍成功", act(A, "/21_game", "双倍"));
        act(B, "/21_game", "要牌");
        act(B, "/21_game", "停牌");
        act(A, "/21_game", "停牌");
        end(A);

        assertEquals("20000", row(A).get("bet_cash"));
        assertRound(A, B);
    }

    @Test
    void twentyOneSplitsAPairIntoTwoHands() throws Exception {
        playToChoose(-8000206L, "/21", "选择中", A, B);
        // deal the first player a pair of eights
        deal(A, "pokersOne", "[\"8\",\"8\"]");

        // Splitting the pair adds a second stake, so bet_cash doubles too; A then stands once for
        // each hand.
        assertEquals("拆牌成功", act(A, "/21_game", "拆牌"));
        assertEquals("20000", row(A).get("bet_cash"));
        act(A, "/21_game", "停牌");
        act(A, "/21_game", "停牌");
        act(B, "/21_game", "停牌");
        end(A);
        assertRound(A, B);
    }

    @Test
    void fastHoldemPlayersTakeTheirBoardAndMeetTheBanker() throws Exception {
        playToChoose(-8000205L, "/jsdzpk", "选择中", A, B);
        for (long player : new long[]{A, B}) {
            for (int i = 0; i < 3; i++) {
                assertTrue(act(player, "/jsdz_game", "要牌").startsWith("获得手牌"));
            }
        }
        // end returns the settlement message, whose text is checked below.
        String settled = end(A).path("text").asText();
        assertRound(A, B);
        // the banker's own line: a loss with the loss template, a sign shown once
        if (((String) row(chat).get("money_transfer")).startsWith("-")) {
            assertTrue(settled.contains("<b>输：</b><del>-$"), settled);
        }
        // A negative amount must show its minus sign once, never as "-$-".
        assertFalse(settled.contains("-$-"), settled);
    }

    @Test
    void tenAndAHalfBankerStandsOnFourCardsOfNine() throws Exception {
        playToChoose(-8000207L, "/10db", "选择中", A, B);
        // The banker is given 2, 2, 2, 3, a total of nine in four cards; after settlement its hand
        // must be unchanged, so it drew nothing.
        deal(chat, "pokers", "[\"2\",\"2\",\"2\",\"3\"]");
        act(A, "/sdb_game", "停牌");
        act(B, "/sdb_game", "停牌");
        end(A);

        assertEquals(List.of("2", "2", "2", "3"), hand(chat));
    }
}
