/*
 * Checks that Card.of splits a PokerGenerator suit constant from a rank, round-trips through
 * display and reads the joker's rank as Joker. It also checks that Card.of throws
 * IllegalArgumentException for rank 1, for a prefix that is no suit constant and for null.
 */
package com.brabevia.game_bot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CardTest {

    @Test
    void readsDealtCardsAndRefusesOthers() {
        Card ten = Card.of(PokerGenerator.FP + "10");
        assertEquals(PokerGenerator.FP, ten.getSuit());
        assertEquals("10", ten.getValue());
        assertEquals(ten, Card.of(ten.display()));
        assertEquals("Joker", Card.of(PokerGenerator.JOKER + "Joker").getValue());
        assertThrows(IllegalArgumentException.class, () -> Card.of(PokerGenerator.HT + "1"));
        assertThrows(IllegalArgumentException.class, () -> Card.of("星星A"));
        assertThrows(IllegalArgumentException.class, () -> Card.of(null));
    }
}
