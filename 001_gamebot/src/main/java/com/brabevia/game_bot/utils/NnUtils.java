package com.brabevia.game_bot.utils;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Niuniu (斗牛) hands of five cards. A, 2..9 count their face value and 10, J, Q, K count 10.
 * Special hands, strongest first:
 * <ul>
 * <li>五小牛: every card below 5 and the five add up to at most 10;</li>
 * <li>炸弹: four cards of one rank;</li>
 * <li>五花牛: five face cards (J, Q, K);</li>
 * <li>四花牛: four face cards and a 10.</li>
 * </ul>
 * Otherwise, if three of the cards add up to a multiple of 10, the last digit of the other two
 * gives 牛一..牛九, or 牛牛 when it is 0; with no such three cards the hand is 无牛. The type names
 * are the keys the games' multiplier maps use. These rules give the C(52,5) frequencies behind
 * YgnnGame's draw table (无牛 870984, 牛一 171288, ..., 五小牛 776).
 */
public class NnUtils {

    public static final String FIVE_SMALL = "五小牛";
    public static final String BOMB = "炸弹";
    public static final String FIVE_FACE = "五花牛";
    public static final String FOUR_FACE = "四花牛";
    public static final String NIU_NIU = "牛牛";
    public static final String NO_NIU = "无牛";

    /**
     * Indexed by the last digit of the sum. Index 0 is never read for a hand with niu, since
     * typeOf maps a 0 digit to 牛牛 first.
     */
    private static final String[] NIU_POINTS = {NO_NIU, "牛一", "牛二", "牛三", "牛四", "牛五", "牛六", "牛七", "牛八", "牛九"};

    /**
     * Strength of each hand type, higher is stronger.
     */
    private static final Map<String, Integer> TYPE_SCORE = new HashMap<>();

    private static final Map<String, LanCode> TYPE_LAN_CODE = new HashMap<>();

    /**
     * Rank order used to break ties inside a type: K highest, A lowest.
     */
    private static final Map<String, Integer> RANK_ORDER = new HashMap<>();

    /**
     * Suit order used when the highest cards share a rank: 黑桃 > 红桃 > 梅花 > 方片.
     */
    private static final Map<String, Integer> SUIT_ORDER = new HashMap<>();

    static {
        TYPE_SCORE.put(FIVE_SMALL, 14);
        TYPE_SCORE.put(BOMB, 13);
        TYPE_SCORE.put(FIVE_FACE, 12);
        TYPE_SCORE.put(FOUR_FACE, 11);
        TYPE_SCORE.put(NIU_NIU, 10);
        // Puts 无牛 at 0 and 牛一..牛九 at 1..9, below 牛牛 at 10, so every type name has a distinct
        // score.
        for (int i = 0; i < NIU_POINTS.length; i++) {
            TYPE_SCORE.put(NIU_POINTS[i], i);
        }

        TYPE_LAN_CODE.put(FIVE_SMALL, LanCode.FIVE_SMALL_BULL);
        TYPE_LAN_CODE.put(BOMB, LanCode.BOMB);
        TYPE_LAN_CODE.put(FIVE_FACE, LanCode.FIVE_FACE_BULL);
        TYPE_LAN_CODE.put(FOUR_FACE, LanCode.FOUR_FACE_BULL);
        TYPE_LAN_CODE.put(NIU_NIU, LanCode.BULL_BULL);
        TYPE_LAN_CODE.put("牛九", LanCode.BULL_9);
        TYPE_LAN_CODE.put("牛八", LanCode.BULL_8);
        TYPE_LAN_CODE.put("牛七", LanCode.BULL_7);
        TYPE_LAN_CODE.put("牛六", LanCode.BULL_6);
        TYPE_LAN_CODE.put("牛五", LanCode.BULL_5);
        TYPE_LAN_CODE.put("牛四", LanCode.BULL_4);
        TYPE_LAN_CODE.put("牛三", LanCode.BULL_3);
        TYPE_LAN_CODE.put("牛二", LanCode.BULL_2);
        TYPE_LAN_CODE.put("牛一", LanCode.BULL_1);
        TYPE_LAN_CODE.put(NO_NIU, LanCode.NO_BULL);

        RANK_ORDER.put("A", 1);
        for (int i = 2; i <= 10; i++) {
            RANK_ORDER.put(String.valueOf(i), i);
        }
        RANK_ORDER.put("J", 11);
        RANK_ORDER.put("Q", 12);
        RANK_ORDER.put("K", 13);

        SUIT_ORDER.put(PokerGenerator.BLACK, 4);
        SUIT_ORDER.put(PokerGenerator.HT, 3);
        SUIT_ORDER.put(PokerGenerator.MH, 2);
        SUIT_ORDER.put(PokerGenerator.FP, 1);
    }

    /**
     * The hand type of five ranks ("A", "2".."10", "J", "Q", "K"), e.g. [K, 7, 3, 10, 5] gives
     * 牛五 (K+7+3 = 20, 10+5 = 15). A hand that does not hold exactly five cards yet (a player
     * still drawing) has no niu and gives 无牛. An unknown rank throws IllegalArgumentException.
     */
    public static String calculateNiuNiu(List<String> nums) {
        // A hand with fewer or more than five cards has no type yet. It is treated as 无牛 and still
        // compares, by highest card, against real 无牛 hands.
        if (nums == null || nums.size() != 5) {
            return NO_NIU;
        }
        // Ranks are converted before any type check, so one unknown rank throws even in a hand
        // that would be special.
        int[] ranks = new int[5];
        for (int i = 0; i < 5; i++) {
            ranks[i] = rankOf(nums.get(i));
        }
        return typeOf(ranks);
    }

    /**
     * The hand type of calculateNiuNiu shown in the locale's language.
     */
    public static String calculateNiuNiu(List<String> nums, Locale locale) {
        return translateNiuNiuType(calculateNiuNiu(nums), locale);
    }

    /**
     * A type name from calculateNiuNiu in the locale's language; a name that is no niuniu type is
     * returned as it is.
     */
    public static String translateNiuNiuType(String type, Locale locale) {
        LanCode lanCode = TYPE_LAN_CODE.get(type);
        if (lanCode == null) {
            return type;
        }
        return I18nUtils.getMessage(lanCode, locale);
    }

    /**
     * The hand type of five cards, as calculateNiuNiu.
     */
    public static String calculateNiuNiuCards(List<Card> cards) {
        return calculateNiuNiu(cards.stream().map(Card::getValue).collect(Collectors.toList()));
    }

    /**
     * Whether both hands are of the same type, e.g. both 牛八 or both 无牛.
     */
    public static boolean isSameTypeCards(List<Card> hand1, List<Card> hand2) {
        return calculateNiuNiuCards(hand1).equals(calculateNiuNiuCards(hand2));
    }

    /**
     * Positive when hand1 is stronger, negative when hand2 is, 0 on a full tie. The stronger type
     * wins; within one type the highest card decides by rank (K high, A low), then by suit (黑桃 >
     * 红桃 > 梅花 > 方片). Two hands tie only when their highest cards are the same card, which
     * can happen only with more than one deck.
     */
    public static int compareCards(List<Card> hand1, List<Card> hand2) {
        return compare(toPairs(hand1), toPairs(hand2));
    }

    /**
     * compareCards for cards given as (suit, rank) pairs, e.g. ("红桃", "10").
     */
    public static int compare(List<Pair<String, String>> hand1, List<Pair<String, String>> hand2) {
        // Only the ranks decide the type; suits matter only in the tie-break below.
        String type1 = calculateNiuNiu(hand1.stream().map(Pair::getRight).collect(Collectors.toList()));
        String type2 = calculateNiuNiu(hand2.stream().map(Pair::getRight).collect(Collectors.toList()));
        // Both lookups succeed because calculateNiuNiu only returns names put into TYPE_SCORE.
        int typeCompare = Integer.compare(TYPE_SCORE.get(type1), TYPE_SCORE.get(type2));
        if (typeCompare != 0) {
            return typeCompare;
        }
        Pair<String, String> max1 = maxCard(hand1);
        Pair<String, String> max2 = maxCard(hand2);
        // maxCard is null only for an empty hand, which loses to any non-empty hand of the same
        // type.
        if (max1 == null || max2 == null) {
            return max1 == null ? (max2 == null ? 0 : -1) : 1;
        }
        int rankCompare = Integer.compare(rankOrder(max1.getRight()), rankOrder(max2.getRight()));
        if (rankCompare != 0) {
            return rankCompare;
        }
        return Integer.compare(suitOrder(max1.getLeft()), suitOrder(max2.getLeft()));
    }

    private static String typeOf(int[] ranks) {
        int sum = 0;
        boolean allSmall = true;
        int faceCount = 0;
        int tenCount = 0;
        Map<Integer, Integer> rankCount = new HashMap<>();
        for (int rank : ranks) {
            sum += pointOf(rank);
            // Any rank of 5 or more rules out 五小牛. [A, A, 2, 2, 4] sums to 10 and qualifies, while
            // [A, 2, 3, 4, A] sums to 11 and does not.
            if (rank >= 5) {
                allSmall = false;
            }
            if (rank > 10) {
                faceCount++;
            } else if (rank == 10) {
                tenCount++;
            }
            rankCount.merge(rank, 1, Integer::sum);
        }
        // The order of these checks sets precedence when a hand fits two special types. E.g. [A,
        // A, A, A, 2] sums to 6 and is 五小牛, not 炸弹.
        if (allSmall && sum <= 10) {
            return FIVE_SMALL;
        }
        if (rankCount.containsValue(4)) {
            return BOMB;
        }
        if (faceCount == 5) {
            return FIVE_FACE;
        }
        // Four face cards and one 10 account for all five cards, e.g. [J, Q, K, K, 10].
        if (faceCount == 4 && tenCount == 1) {
            return FOUR_FACE;
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                for (int k = j + 1; k < 5; k++) {
                    // Any three cards adding to a multiple of 10 suffice. The other two then add
                    // to sum minus that multiple, so their last digit is sum % 10 whichever three
                    // are picked.
                    if ((pointOf(ranks[i]) + pointOf(ranks[j]) + pointOf(ranks[k])) % 10 == 0) {
                        // E.g. [10, J, Q, 4, 6]: 10+J+Q is 30 and the sum is 40, so rest is 0 and
                        // the hand is 牛牛.
                        int rest = sum % 10;
                        return rest == 0 ? NIU_NIU : NIU_POINTS[rest];
                    }
                }
            }
        }
        return NO_NIU;
    }

    private static Pair<String, String> maxCard(List<Pair<String, String>> hand) {
        Pair<String, String> max = null;
        for (Pair<String, String> card : hand) {
            if (max == null) {
                max = card;
                continue;
            }
            int rankCompare = Integer.compare(rankOrder(card.getRight()), rankOrder(max.getRight()));
            // On equal ranks the higher suit replaces the current maximum. Between two cards whose
            // suits both score 0, the first seen stays.
            if (rankCompare > 0 || (rankCompare == 0 && suitOrder(card.getLeft()) > suitOrder(max.getLeft()))) {
                max = card;
            }
        }
        return max;
    }

    private static List<Pair<String, String>> toPairs(List<Card> cards) {
        List<Pair<String, String>> pairs = new ArrayList<>(cards.size());
        for (Card card : cards) {
            pairs.add(Pair.of(card.getSuit(), card.getValue()));
        }
        return pairs;
    }

    private static int rankOf(String num) {
        Integer rank = RANK_ORDER.get(num);
        if (rank == null) {
            // Ranks must be spelled exactly as the RANK_ORDER keys, e.g. "10" and "A"; anything
            // else stops the evaluation.
            throw new IllegalArgumentException("invalid niuniu card: " + num);
        }
        return rank;
    }

    /**
     * Rank order and rank value share one table, A as 1 up to K as 13. So the tie-break ranks K
     * above Q and J, although all three count 10 points.
     */
    private static int rankOrder(String num) {
        return rankOf(num);
    }

    private static int suitOrder(String suit) {
        // A suit outside SUIT_ORDER scores 0, below 方片, instead of throwing.
        return SUIT_ORDER.getOrDefault(suit, 0);
    }

    /**
     * Points of a rank: 1..9 as they are, 10, J, Q, K as 10.
     */
    private static int pointOf(int rank) {
        // E.g. rank 12 (Q) gives 10 and rank 7 gives 7.
        return Math.min(rank, 10);
    }
}
