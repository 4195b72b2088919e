/*
 * Builds shuffled card decks as plain strings and turns card strings into icon text for display.
 * Suited cards are a suit name followed by a rank. The "WithNoType" methods produce bare ranks
 * plus "Joker", the form SdbUtils.calculateScore accepts. All randomness comes from one shared
 * Random and Collections.shuffle.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PokerGenerator {

    public static final String BLACK = "黑桃";
    public static final String MH = "梅花";
    public static final String FP = "方片";
    public static final String HT = "红桃";
    public static final String JOKER = "王";
    private static final Random random = new Random();

    /**
     * Keys are the suit and joker constants above; toDisplayPoker and the joker helpers read it,
     * and nothing in this class writes to it after class setup.
     */
    private static Map<String, String> nameToIconMap = new HashMap<String, String>() {{
        put(HT, "❤️");
        put(MH, "♣️");
        put(BLACK, "♠️");
        put(FP, "♦️");
        put(JOKER, "🃏");
    }};

    private static List<String> pokers = Lists.newArrayList("A", "2", "3", "4", "5", "6", "7", "8",
            "9", "10", "J", "Q", "K");

    private static List<String> types = Lists.newArrayList("黑桃", "梅花", "方片", "红桃");

    /**
     * Each suit name is two characters, so the first two characters select the icon and the rest
     * is kept as the rank; a card starting with JOKER replaces only that one character. Example:
     * "红桃10" becomes "❤️10", and "王Joker" becomes "🃏Joker".
     */
    public static String toDisplayPoker(String pokerInfo) {
        if (pokerInfo.startsWith(JOKER)) {
            return nameToIconMap.get(JOKER) + pokerInfo.substring(1);
        } else {
            String pokerType = pokerInfo.substring(0, 2);
            return nameToIconMap.get(pokerType) + pokerInfo.substring(2);
        }
    }

    public static String toJokerIcon() {
        return nameToIconMap.get(JOKER);
    }

    public static String toDisplayHidePoker() {
        return nameToIconMap.get(JOKER);
    }

    /**
     * Returns a rank alone, with each of the 13 equally likely.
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
     * The count decks are concatenated before one shuffle, so count = 2 gives 104 cards with every
     * suited card present twice.
     */
    public static List<String> generate52Pokers(int count) {
        List<String> randomPokers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            for (String type : types) {
                for (String poker : pokers) {
                    randomPokers.add(type + poker);
                }
            }
        }
        Collections.shuffle(randomPokers);
        return randomPokers;
    }

    /**
     * Adds exactly two "王Joker" cards whatever count is, so count = 2 gives 106 cards. It then
     * shuffles again so the jokers are not left at the end.
     */
    public static List<String> generate54Pokers(int count) {
        List<String> randomPokers = generate52Pokers(count);
        randomPokers.add("王Joker");
        randomPokers.add("王Joker");
        Collections.shuffle(randomPokers);
        return randomPokers;
    }

    /**
     * Unlike generate54Pokers, this adds two "Joker" cards per deck, so count = 2 gives 2 × 54 =
     * 108 cards.
     */
    public static List<String> generate54PokersWithNoType(int count) {
        List<String> randomPokers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                randomPokers.addAll(pokers);
            }
            randomPokers.add("Joker");
            randomPokers.add("Joker");
        }
        Collections.shuffle(randomPokers);
        return randomPokers;
    }

    public static List<String> generate52PokersWithNoType() {
        return generate52PokersWithNoType(1);
    }

    /**
     * Ranks only, with no suit. Each deck adds 4 × 13 ranks, so count = 1 gives 52 cards.
     */
    public static List<String> generate52PokersWithNoType(int count) {
        List<String> randomPokers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                randomPokers.addAll(pokers);
            }
        }
        Collections.shuffle(randomPokers);
        return randomPokers;
    }

}
