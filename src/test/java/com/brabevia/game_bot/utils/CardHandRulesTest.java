/*
 * Checks the point arithmetic and hand comparisons of several card games through their static
 * helpers; none of the tests needs a chat or the Spring context. Cards are given either as bare
 * ranks such as "K" or as a two-character suit word followed by a rank; cards() and brag() turn
 * the latter into the types the comparators take. The suit-guess test is statistical and relies on
 * 90000 draws to keep its bounds from failing by chance.
 */
package com.brabevia.game_bot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.games.entity.twentyone.TwentyOneGameExtraInfo;
import com.brabevia.game_bot.games.impl.BjlGame;
import com.brabevia.game_bot.games.impl.HhdzGame;
import com.brabevia.game_bot.games.impl.YgnnGame;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

/** The hand rules the card games settle on, one group per game family. */
class CardHandRulesTest {

    /**
     * Parses each suit-and-rank string with Card.of for the hold'em and sangong helpers.
     */
    private static List<Card> cards(String... cards) {
        return java.util.Arrays.stream(cards).map(Card::of).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void baccaratCountsModTenWithTensAndFacesAsZero() {
        // 7 + 8 + 9 = 24, which gives 4 mod ten.
        assertEquals(4, BjlGame.calculateScore("7", "8", "9"));
        assertEquals(0, BjlGame.calculateScore("K", "10"));
        // A counts 1, Q counts 0, and an empty third card adds nothing, so the total is 1.
        assertEquals(1, BjlGame.calculateScore("A", "Q", ""));
        assertThrows(IllegalArgumentException.class, () -> BjlGame.getCardValue("1"));
        // third cards count (banker 3+3+2, player 4+4+A), and both pairs on the first two cards
        Pair<String, List<String>> result = BjlGame.determineResults("3", "3", "4", "4", Pair.of("2", "A"));
        // The banker's 3 + 3 + 2 = 8 loses to the player's 4 + 4 + 1 = 9.
        assertEquals("闲赢", result.getLeft());
        assertEquals(List.of("庄对子", "闲对子"), result.getRight());
        // 9 + K and 4 + 5 both total 9, and with no third cards the result is a tie.
        assertEquals("和", BjlGame.determineResults("9", "K", "4", "5", Pair.of("", "")).getLeft());
    }

    @Test
    void braveNiuniuSeatsBeatOnlyAStrictlyLowerBanker() {
        assertEquals(YgnnGame.WIN, YgnnGame.judge(7, 3));
        assertEquals(YgnnGame.LOSE, YgnnGame.judge(3, 7));
        // Equal points give a draw, not a win for the seat.
        assertEquals(YgnnGame.DRAW, YgnnGame.judge(5, 5));
    }

    @Test
    void tenAndAHalfCountsFacesAsHalfAndBustLoses() {
        // 10 plus a half-point K is exactly 10.5, so the hand has not busted.
        assertEquals(new BigDecimal("10.5"), SdbUtils.calculateScore(List.of("10", "K")));
        assertFalse(SdbUtils.isHigherThanTenHalf(List.of("10", "K")));
        assertTrue(SdbUtils.isHigherThanTenHalf(List.of("7", "5")));
        // A + 2 + 3 + A + J = 7.5 across five cards, which counts as five small.
        assertTrue(SdbUtils.isFiveSmall(List.of("A", "2", "3", "A", "J")));
        // the banker wins when the player busts, even when the banker busts too
        assertEquals(1, SdbUtils.compare(List.of("9", "8"), List.of("7", "5")));
        // The banker busts with 17 while the player holds 7, so the sign shows the player's side
        // winning.
        assertEquals(-1, SdbUtils.compare(List.of("9", "8"), List.of("7")));
        assertEquals(-1, SdbUtils.compare(List.of("6"), List.of("A", "2", "3", "A", "J")));
        assertEquals(1, SdbUtils.compare(List.of("9"), List.of("8")));
        // equal points: more cards win
        assertTrue(SdbUtils.compare(List.of("4", "5"), List.of("9")) > 0);
        // A suit prefix is not a bare rank, so the score cannot be computed.
        assertThrows(IllegalArgumentException.class, () -> SdbUtils.calculateScore(List.of("红桃9")));
    }

    @Test
    void twentyOneAcesFlexBlackjackBeatsCharlieBeatsPointsBeatsBust() {
        assertEquals(21, TwentyOneUtils.calculatePoints(List.of("A", "K")));
        assertEquals(12, TwentyOneUtils.calculatePoints(List.of("A", "A")));
        // Counting the ace as 11 would give 23, so it counts 1 and the total is 13.
        assertEquals(13, TwentyOneUtils.calculatePoints(List.of("A", "5", "7")));
        assertTrue(TwentyOneUtils.isBlackJack(List.of("A", "10")));
        assertFalse(TwentyOneUtils.isBlackJack(List.of("A", "5", "5")));
        assertTrue(TwentyOneUtils.isBlowUp(List.of("K", "Q", "2")));
        assertTrue(TwentyOneUtils.isFiveCard(List.of("2", "3", "2", "3", "4")));
        // Blackjack beats a five-card hand, the five-card hand beats 20, 20 beats 19, 12 beats a
        // bust, and two busts (25 and 29) compare equal.
        assertTrue(TwentyOneUtils.compare(List.of("A", "K"), List.of("2", "3", "2", "3", "4")) > 0);
        assertTrue(TwentyOneUtils.compare(List.of("2", "3", "2", "3", "4"), List.of("10", "Q")) > 0);
        assertTrue(TwentyOneUtils.compare(List.of("10", "9"), List.of("10", "Q")) < 0);
        assertTrue(TwentyOneUtils.compare(List.of("10", "2"), List.of("K", "Q", "5")) > 0);
        assertEquals(0, TwentyOneUtils.compare(List.of("K", "Q", "5"), List.of("K", "Q", "9")));
        assertEquals("2", TwentyOneUtils.getMulti(List.of("A", "J")));
        // a round deals from two whole decks: 104 cards, each value eight times
        List<String> pool = TwentyOneGameExtraInfo.init().getPokerPool();
        assertEquals(104, pool.size());
        assertEquals(8, Collections.frequency(pool, "A"));
    }

    @Test
    void suitGuessDrawsTheDoublePayingJokerHalfAsOftenAsEachSuit() {
        Map<String, Integer> draws = new HashMap<>();
        // A missing "王" key would make get return null and fail on unboxing. The bounds sit far
        // from the expected 10000 and 20000 draws.
        for (int i = 0; i < 90000; i++) {
            draws.merge(HhdzGame.randomGetType(), 1, Integer::sum);
        }
        // 1 in 9 is about 10000 draws and 2 in 9 about 20000; an even draw would give 18000 each
        assertTrue(draws.get("王") < 12000, draws.toString());
        assertTrue(draws.get("红桃") > 18500, draws.toString());
    }

    @Test
    void holdemRanksTheBestFiveOfSeven() {
        // A-2-3-4-5 counts as a straight.
        assertEquals(DzPokerComparator.Straight, DzPokerComparator.evaluateHand(cards("黑桃A", "红桃2", "梅花3", "方片4", "黑桃5")));
        assertEquals(DzPokerComparator.Full_House, DzPokerComparator.evaluateHand(cards("黑桃K", "红桃K", "梅花K", "方片4", "黑桃4")));
        assertEquals(DzPokerComparator.Flush, DzPokerComparator.evaluateHand(cards("黑桃2", "黑桃9", "黑桃J", "黑桃4", "黑桃7")));
        // A pair of kings beats a pair of queens even though the queens come with an ace.
        assertTrue(DzPokerComparator.compareHands(cards("黑桃K", "红桃K", "梅花2", "方片4", "黑桃7"),
                cards("黑桃Q", "红桃Q", "梅花A", "方片4", "黑桃7")) > 0);
        // From 10♠ K♣ and the board, the best five hold kings and tens. The four spades are too
        // few for a flush.
        List<Card> best = DzPokerComparator.getStrongestPokers(Card.of("黑桃10"), Card.of("梅花K"),
                cards("黑桃K", "黑桃Q", "梅花10", "黑桃3", "方片6"));
        assertEquals(DzPokerComparator.Two_Pair, DzPokerComparator.evaluateHand(best));
    }

    @Test
    void sangongThreeFacesBeatPointsAndPointsCountModTen() {
        // 9 + 0 + 6 = 15, so the hand shows 5 points.
        assertEquals("5点", SgUtils.calculateSanGongType(cards("方片9", "梅花Q", "红桃6")));
        assertEquals(SgUtils.BIG_SG, SgUtils.calculateSanGongType(cards("方片K", "梅花K", "红桃K")));
        assertEquals(SgUtils.SMALL_SG, SgUtils.calculateSanGongType(cards("方片3", "梅花3", "红桃3")));
        assertEquals(SgUtils.MIX_SG, SgUtils.calculateSanGongType(cards("方片J", "梅花Q", "红桃K")));
        // Three mixed faces beat 9 + K + 10, which is 9 points.
        assertTrue(SgUtils.compareHands(cards("方片J", "梅花Q", "红桃K"), cards("方片9", "梅花K", "红桃10")) > 0);
        // Both hands total 5 points, and the second one wins the tie.
        assertTrue(SgUtils.compareHands(cards("方片2", "梅花2", "红桃A"), cards("方片9", "梅花Q", "红桃6")) < 0);
    }

    /**
     * Each string is split after its first two characters into suit and rank, so "黑桃10" becomes
     * ("黑桃", "10").
     */
    private static int brag(String a1, String a2, String a3, String b1, String b2, String b3) {
        return ZjhComparator.compareHands(Pair.of(a1.substring(0, 2), a1.substring(2)), Pair.of(a2.substring(0, 2), a2.substring(2)),
                Pair.of(a3.substring(0, 2), a3.substring(2)), Pair.of(b1.substring(0, 2), b1.substring(2)),
                Pair.of(b2.substring(0, 2), b2.substring(2)), Pair.of(b3.substring(0, 2), b3.substring(2)));
    }

    @Test
    void threeCardBragRanksTypesThenCardValuesThenSuits() {
        assertEquals("顺金", ZjhComparator.checkCardType(Pair.of("黑桃", "Q"), Pair.of("黑桃", "K"), Pair.of("黑桃", "A")));
        assertEquals("单张", ZjhComparator.checkCardType(Pair.of("黑桃", "A"), Pair.of("红桃", "2"), Pair.of("梅花", "3")));
        // Three of a kind beats a Q-K-A straight flush, and a pair of fives beats A-K-J high.
        assertTrue(brag("黑桃2", "红桃2", "梅花2", "黑桃Q", "黑桃K", "黑桃A") > 0);
        assertTrue(brag("黑桃5", "红桃5", "梅花2", "黑桃A", "红桃K", "梅花J") > 0);
        // equal high cards: the lower cards decide before any suit
        assertTrue(brag("黑桃2", "黑桃Q", "梅花8", "红桃7", "方片Q", "梅花10") < 0);
        // Both hands hold a queen, and 9 loses to 10 as the next card. The third assertion gives
        // both queens the same suit, and the result stays the same.
        assertTrue(brag("黑桃9", "红桃Q", "梅花8", "红桃10", "方片Q", "梅花7") < 0);
        assertTrue(brag("黑桃9", "方片Q", "梅花8", "红桃10", "方片Q", "梅花7") < 0);
    }

    @Test
    void threeCardBragFlushesCompareValuesBeforeSuit() {
        // Between two flushes, A-K-9 beats 7-5-2 on values before suits are looked at.
        assertTrue(brag("红桃A", "红桃K", "红桃9", "黑桃2", "黑桃5", "黑桃7") > 0);
    }
}
