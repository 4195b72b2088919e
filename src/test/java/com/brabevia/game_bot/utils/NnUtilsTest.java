/*
 * Checks NnUtils' typing of five rank strings and its comparison of Card hands built from
 * suit-plus-rank strings through Card.of. compareCards ranks by type first, then by the highest
 * card, then by that card's suit, as the three comparison cases trace.
 */
package com.brabevia.game_bot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NnUtilsTest {

    private static List<Card> hand(String... cards) {
        return java.util.Arrays.stream(cards).map(Card::of).toList();
    }

    @Test
    void handTypesFollowTheNiuniuRules() {
        // K counts 10, so K, 7 and 3 make 20, leaving 10 and 5, whose sum ends in 5.
        assertEquals("牛五", NnUtils.calculateNiuNiu(List.of("K", "7", "3", "10", "5")));
        // 2, 8 and 10 make 20, and the two fives make 10, which ends in 0.
        assertEquals(NnUtils.NIU_NIU, NnUtils.calculateNiuNiu(List.of("2", "8", "10", "5", "5")));
        // Among the values 1, 1, 2, 3 and 10, no three sum to a multiple of 10.
        assertEquals(NnUtils.NO_NIU, NnUtils.calculateNiuNiu(List.of("A", "A", "2", "3", "K")));
        // A A 2 2 4 has no face card and sums to 10.
        assertEquals(NnUtils.FIVE_SMALL, NnUtils.calculateNiuNiu(List.of("A", "A", "2", "2", "4")));
        // Four cards of one rank.
        assertEquals(NnUtils.BOMB, NnUtils.calculateNiuNiu(List.of("7", "7", "7", "7", "K")));
        assertEquals(NnUtils.FIVE_FACE, NnUtils.calculateNiuNiu(List.of("J", "Q", "K", "K", "J")));
        // With a 10 among four face cards the hand is FOUR_FACE; all five J, Q or K, as in the
        // hand above, is FIVE_FACE.
        assertEquals(NnUtils.FOUR_FACE, NnUtils.calculateNiuNiu(List.of("J", "Q", "K", "K", "10")));
        // a hand still being drawn has no niu
        assertEquals(NnUtils.NO_NIU, NnUtils.calculateNiuNiu(List.of("K", "Q", "J")));
        // 1 and B are not ranks.
        assertThrows(IllegalArgumentException.class, () -> NnUtils.calculateNiuNiu(List.of("K", "Q", "J", "1", "B")));
    }

    @Test
    void strongerTypeWinsThenHighestCardBySuit() {
        // 牛牛 beats 牛九
        assertTrue(NnUtils.compareCards(hand("黑桃K", "红桃Q", "梅花J", "方片5", "黑桃5"),
                hand("黑桃K", "红桃Q", "梅花J", "方片5", "黑桃4")) > 0);
        // same type (牛八): K beats Q as the highest card
        assertTrue(NnUtils.compareCards(hand("方片K", "红桃4", "梅花6", "方片3", "黑桃5"),
                hand("黑桃Q", "红桃4", "梅花6", "方片3", "黑桃5")) > 0);
        // same type, same highest rank: 黑桃 beats 方片
        assertTrue(NnUtils.compareCards(hand("方片K", "红桃4", "梅花6", "方片3", "黑桃5"),
                hand("黑桃K", "红桃4", "梅花6", "方片3", "梅花5")) < 0);
        // isSameTypeCards compares types only: both hands are 牛八 though their highest cards
        // differ.
        assertTrue(NnUtils.isSameTypeCards(hand("方片K", "红桃4", "梅花6", "方片3", "黑桃5"),
                hand("黑桃Q", "红桃4", "梅花6", "方片3", "黑桃5")));
    }
}
