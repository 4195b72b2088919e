/*
 * Holds the card vocabulary, the rank and suit ordering, and a fixed 54-card deck. shuffle builds
 * a new shuffled list from that deck, and initPoker deals it into three hands plus three leftover
 * cards. getValueIndex and getTypeIndex expose the ordering tables, and sort orders a list in
 * place through Card's own compareTo.
 */
package com.brabevia.game_bot.doudizhu.model;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 牌实体.
 */
public class Cards {
    public static final String A = "A";
    public static final String TWO = "2";
    public static final String THREE = "3";
    public static final String FOUR = "4";
    public static final String FIVE = "5";
    public static final String SIX = "6";
    public static final String SEVEN = "7";
    public static final String EIGHT = "8";
    public static final String NINE = "9";
    public static final String TEN = "10";
    public static final String J = "J";
    public static final String Q= "Q";
    public static final String K = "K";
    public static final String JOKER = "JOKER";

    public static final String SPADE = "SPADE";
    public static final String CLUB = "CLUB";
    public static final String DIAMOND = "DIAMOND";
    public static final String HEART = "HEART";
    public static final String BIG = "BIG";
    public static final String SMALL = "SMALL";

    /**
     * Only the four suits have icons, so typeToIcon returns null for the jokers' BIG and SMALL
     * types.
     */
    private static final Map<String, String> typeToIconMap = new HashMap<String, String>() {
        {
            put(SPADE, "♠️");
            put(CLUB, "♣️");
            put(DIAMOND, "♦️");
            put(HEART, "❤️");
        }
    };

    /**
     * Ranks run from THREE at 1 to JOKER at 14, with A at 12 and TWO at 13, so both rank above K;
     * the two jokers share 14.
     */
    private static final Map<String, Integer> valueToIndexMap = new HashMap<String, Integer>() {
        {
            put(THREE, 1);
            put(FOUR, 2);
            put(FIVE, 3);
            put(SIX, 4);
            put(SEVEN, 5);
            put(EIGHT, 6);
            put(NINE, 7);
            put(TEN, 8);
            put(J, 9);
            put(Q, 10);
            put(K, 11);
            put(A, 12);
            put(TWO, 13);
            put(JOKER, 14);
        }
    };

    /**
     * Suit order for cards of equal rank, with SMALL at 4 and BIG at 5 so the jokers can still be
     * told apart within the shared JOKER rank.
     */
    private static final Map<String, Integer> typeToIndexMap = new HashMap<String, Integer>() {
        {
            put(DIAMOND, 0);
            put(CLUB, 1);
            put(HEART, 2);
            put(SPADE, 3);
            put(SMALL, 4);
            put(BIG, 5);
        }
    };

    /**
     * Template deck of 13 ranks times 4 suits plus 2 jokers, 54 cards in all; initPoker's fixed
     * indices depend on this size.
     */
    private static final List<Card> cards = Lists.newArrayList(
            Card.of(A, SPADE), Card.of(A, CLUB), Card.of(A, DIAMOND), Card.of(A, HEART),
            Card.of(TWO, SPADE), Card.of(TWO, CLUB), Card.of(TWO, DIAMOND), Card.of(TWO, HEART),
            Card.of(THREE, SPADE), Card.of(THREE, CLUB), Card.of(THREE, DIAMOND), Card.of(THREE, HEART),
            Card.of(FOUR, SPADE), Card.of(FOUR, CLUB), Card.of(FOUR, DIAMOND), Card.of(FOUR, HEART),
            Card.of(FIVE, SPADE), Card.of(FIVE, CLUB), Card.of(FIVE, DIAMOND), Card.of(FIVE, HEART),
            Card.of(SIX, SPADE), Card.of(SIX, CLUB), Card.of(SIX, DIAMOND), Card.of(SIX, HEART),
            Card.of(SEVEN, SPADE), Card.of(SEVEN, CLUB), Card.of(SEVEN, DIAMOND), Card.of(SEVEN, HEART),
            Card.of(EIGHT, SPADE), Card.of(EIGHT, CLUB), Card.of(EIGHT, DIAMOND), Card.of(EIGHT, HEART),
            Card.of(NINE, SPADE), Card.of(NINE, CLUB), Card.of(NINE, DIAMOND), Card.of(NINE, HEART),
            Card.of(TEN, SPADE), Card.of(TEN, CLUB), Card.of(TEN, DIAMOND), Card.of(TEN, HEART),
            Card.of(J, SPADE), Card.of(J, CLUB), Card.of(J, DIAMOND), Card.of(J, HEART),
            Card.of(Q, SPADE), Card.of(Q, CLUB), Card.of(Q, DIAMOND), Card.of(Q, HEART),
            Card.of(K, SPADE), Card.of(K, CLUB), Card.of(K, DIAMOND), Card.of(K, HEART),
            Card.of(JOKER, SMALL) , Card.of(JOKER, BIG)
    );

    /**
     * An unknown value makes the map return null, and unboxing that null to int throws
     * NullPointerException; getTypeIndex behaves the same way.
     */
    public static int getValueIndex(String value) {
        return valueToIndexMap.get(value);
    }


    public static int getTypeIndex(String type) {
        return typeToIndexMap.get(type);
    }

    public static void sort(List<Card> cards) {
        // A null, empty or one-card list returns unchanged; any longer list is reordered in place.
        if (CollectionUtils.isEmpty(cards) || cards.size() <= 1) {
            return;
        }
        cards.sort(Card::compareTo);
    }

    public static List<Card> shuffle() {
        // Each template card passes through Card::copy, and only the new list is shuffled, so the
        // static deck keeps its order.
        List<Card> shuffle = cards.stream().map(Card::copy).collect(Collectors.toList());
        Collections.shuffle(shuffle);
        return shuffle;
    }

    public static InitPoker initPoker() {
        List<Card> shuffle = shuffle();
        // Indices 0–16, 17–33 and 34–50 give three hands of 17 cards. Each hand is copied into its
        // own ArrayList so it no longer depends on the shuffled list. Indices 51–53 are the three
        // leftover cards: 17 × 3 + 3 = 54.
        List<Card> one  = Lists.newArrayList(shuffle.subList(0,17));
        List<Card> two  = Lists.newArrayList(shuffle.subList(17,34));
        List<Card> three= Lists.newArrayList(shuffle.subList(34,51));
        Card end1       = shuffle.get(51);
        Card end2       = shuffle.get(52);
        Card end3       = shuffle.get(53);
        return InitPoker.of(one, two, three, end1, end2, end3);
    }

    public static String typeToIcon(String type) {
        return typeToIconMap.get(type);
    }

}
