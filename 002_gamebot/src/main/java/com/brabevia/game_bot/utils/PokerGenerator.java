/*
 * Builds and shuffles card decks and picks random cards for the games, using one shared
 * SecureRandom for every draw and shuffle. Suited cards are strings made of a two-character suit
 * name followed by a value, and unsuited cards are just the value. toDisplayPoker turns the suit
 * prefix into an icon through nameToIconMap. The generators add count full decks in order and then
 * shuffle once, so the cards of all the decks are mixed together.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PokerGenerator {
    public  static final String BLACK = "黑桃";
    public static final String MH = "梅花";
    public static final String FP = "方片";
    public static final String HT = "红桃";
    public static final String JOKER = "王";

    /**
     * Keyed by the suit constants. The JOKER entry also serves as the icon for a face-down card.
     */
    private static Map<String, String> nameToIconMap = new HashMap<String, String>() {{
        put(HT, "❤️");
        put(MH, "♣️");
        put(BLACK, "♠️");
        put(FP, "♦️");
        put(JOKER, "\uD83C\uDCCF");
    }};

    private static final Random random = new SecureRandom();

    private static List<String> pokers = Lists.newArrayList("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K");

    private static List<String> pokersFull = Lists.newArrayList("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "Joker", "Joker");

    private static List<String> types = Lists.newArrayList(BLACK, MH, FP, HT);

    /**
     * Assumes the suit prefix is exactly two characters long, as every type constant is. For
     * example, a card built from HT and "10" shows as the HT icon followed by "10".
     */
    public static String toDisplayPoker(String pokerInfo) {
        String pokerType = pokerInfo.substring(0, 2);

        return nameToIconMap.get(pokerType) + pokerInfo.substring(2);
    }

    public static String toDisplayHidePoker() {
        return nameToIconMap.get(JOKER);
    }

    /**
     * Each call draws independently, so repeated calls can return the same value.
     */
    public static String randomGetPoker() {
        return pokers.get(random.nextInt(pokers.size()));
    }

    public static String randomGetPokerType() {
        return types.get(random.nextInt(types.size()));
    }

    public static List<String> generate52Pokers() {
        return generate52Pokers(1);
    }

    /**
     * A count of zero or less gives an empty list. A count of 2 gives 104 cards in which every
     * suited card appears twice.
     */
    public static List<String> generate52Pokers(int count) {
        final List<String> randomPokers = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            for (final String type : types) {
                for (final String poker : pokers) {
                    randomPokers.add(type + poker);
                }
            }
        }

        Collections.shuffle(randomPokers, random);

        return randomPokers;
    }

    /**
     * Each deck adds the 15 entries of pokersFull, including two "Joker" entries, and the 13
     * values three more times, so the result has count x 54 cards without suits.
     */
    public static List<String> generate54PokersWithNoType(int count) {
        final List<String> randomPokers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            randomPokers.addAll(pokersFull);
            for (int j = 1; j < 4; j++) {
                randomPokers.addAll(pokers);
            }
        }
        // The shuffle happens after all decks are added, so one deck's Jokers can end up anywhere
        // among the others.
        Collections.shuffle(randomPokers, random);
        return randomPokers;
    }

    public static List<String> generate52PokersWithNoType() {
        return generate52PokersWithNoType(1);
    }

    /**
     * Each deck adds the 13 values without suits four times, so the result has count x 52 cards.
     */
    public static List<String> generate52PokersWithNoType(int count) {
        final List<String> randomPokers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                randomPokers.addAll(pokers);
            }
        }
        Collections.shuffle(randomPokers, random);
        return randomPokers;
    }
}
