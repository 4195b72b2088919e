package com.brabevia.game_bot.utils;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * One playing card, read from the string form PokerGenerator deals: a two-character suit name
 * followed by the rank, e.g. "黑桃A", "方片10", or "王Joker" for a joker. The suit is one of
 * PokerGenerator's suit names and the value one of "A", "2".."10", "J", "Q", "K" ("Joker" for a
 * joker).
 */
public final class Card {

    /**
     * The joker prefix is not among these; of handles jokers in their own branch.
     */
    private static final Set<String> SUITS = ImmutableSet.of(
            PokerGenerator.BLACK, PokerGenerator.HT, PokerGenerator.MH, PokerGenerator.FP);

    private static final Set<String> VALUES = ImmutableSet.of(
            "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K");

    private static final String JOKER_VALUE = "Joker";

    private final String suit;

    private final String value;

    private Card(String suit, String value) {
        this.suit = suit;
        this.value = value;
    }

    /**
     * Parses a dealt card string; anything that is not a known suit followed by a known rank
     * throws IllegalArgumentException.
     */
    public static Card of(String poker) {
        if (poker == null) {
            throw new IllegalArgumentException("card is null");
        }
        // Jokers are handled first because the rank "Joker" is not in VALUES, so the suit-and-rank
        // path below would reject them.
        if (poker.startsWith(PokerGenerator.JOKER)) {
            String value = poker.substring(PokerGenerator.JOKER.length());
            if (!JOKER_VALUE.equals(value)) {
                throw new IllegalArgumentException("invalid card: " + poker);
            }
            return new Card(PokerGenerator.JOKER, value);
        }
        // A suit takes two characters and a rank at least one, so shorter text cannot be a card.
        // This check also keeps substring(0, 2) in range.
        if (poker.length() < 3) {
            throw new IllegalArgumentException("invalid card: " + poker);
        }
        // "10" is the only two-character rank, e.g. "方片10" splits into "方片" and "10".
        String suit = poker.substring(0, 2);
        String value = poker.substring(2);
        if (!SUITS.contains(suit) || !VALUES.contains(value)) {
            throw new IllegalArgumentException("invalid card: " + poker);
        }
        return new Card(suit, value);
    }

    /**
     * Suit name, e.g. "黑桃".
     */
    public String getSuit() {
        return suit;
    }

    /**
     * Rank, e.g. "A", "10", "K".
     */
    public String getValue() {
        return value;
    }

    /**
     * The card in the string form it was read from (suit then rank, e.g. "方片8"), so the result
     * can be stored with the other dealt cards, read back with of, and shown with
     * PokerGenerator.toDisplayPoker.
     */
    public String display() {
        return suit + value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Card)) {
            return false;
        }
        Card card = (Card) o;
        // Equality is by suit and rank only, so two parses of the same string are equal and hash
        // the same.
        return suit.equals(card.suit) && value.equals(card.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(suit, value);
    }

    @Override
    public String toString() {
        return display();
    }
}
