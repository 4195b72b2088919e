/*
 * Classifies and ranks three-card hands for a Sam Gong style game, and renders the hand type as a
 * label. calculateSanGongType sums card points and checks for three face cards or three equal
 * number cards. It returns either one of the three special type strings or a "N点" points string.
 * compareHands maps that string to a rank through typeValueMap, then falls back on points and
 * finally on a card-by-card comparison. toDisplayName turns the same type string into a localized
 * label through LAN_CODE_MAP and I18nUtils, and the static block fills every lookup map once at
 * class load.
 */
package com.brabevia.game_bot.utils;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class SgUtils {

    public static String ZERO = "零点";
    public static String ONE = "一点";
    public static String TWO = "二点";
    public static String THREE = "三点";
    public static String FOUR = "四点";
    public static String FIVE = "五点";
    public static String SIX = "六点";
    public static String SEVEN = "七点";
    public static String EIGHT = "八点";
    public static String NINE = "九点";
    public static String BIG_SG = "大三公";
    public static String SMALL_SG = "小三公";
    public static String MIX_SG = "混三公";

    /**
     * Keys "0点" to "9点" match the strings calculateSanGongType builds for point hands; special
     * types map to their symbol-prefixed label.
     */
    private static final Map<String, String> numberMap = new HashMap<>();
    /**
     * Only the special types have a rank; point results default to 0 in compareHands, so any
     * special type beats any point hand and small outranks mixed.
     */
    private static final Map<String, Integer> typeValueMap = new HashMap<>();
    private static final Map<String, LanCode> LAN_CODE_MAP = new HashMap<>();
    /**
     * The static block reads these prefixers to build the numberMap values, so FUNC_MAP must be
     * filled before numberMap.
     */
    private static final Map<String, Function<String, String>> FUNC_MAP = new HashMap<>();

    static {
        FUNC_MAP.put(BIG_SG, k -> "\uD83C\uDFC6" + k);
        FUNC_MAP.put(SMALL_SG, k -> "\uD83D\uDD31" + k);
        FUNC_MAP.put(MIX_SG, k -> "\u269C\uFE0F" + k);

        numberMap.put("0点", ZERO);
        numberMap.put("1点", ONE);
        numberMap.put("2点", TWO);
        numberMap.put("3点", THREE);
        numberMap.put("4点", FOUR);
        numberMap.put("5点", FIVE);
        numberMap.put("6点", SIX);
        numberMap.put("7点", SEVEN);
        numberMap.put("8点", EIGHT);
        numberMap.put("9点", NINE);
        numberMap.put(BIG_SG, FUNC_MAP.get(BIG_SG).apply(BIG_SG));
        numberMap.put(SMALL_SG, FUNC_MAP.get(SMALL_SG).apply(SMALL_SG));
        numberMap.put(MIX_SG, FUNC_MAP.get(MIX_SG).apply(MIX_SG));

        typeValueMap.put(BIG_SG, 3);
        typeValueMap.put(SMALL_SG, 2);
        typeValueMap.put(MIX_SG, 1);

        LAN_CODE_MAP.put("0点", LanCode.ZERO);
        LAN_CODE_MAP.put("1点", LanCode.ONE);
        LAN_CODE_MAP.put("2点", LanCode.TWO);
        LAN_CODE_MAP.put("3点", LanCode.THREE);
        LAN_CODE_MAP.put("4点", LanCode.FOUR);
        LAN_CODE_MAP.put("5点", LanCode.FIVE);
        LAN_CODE_MAP.put("6点", LanCode.SIX);
        LAN_CODE_MAP.put("7点", LanCode.SEVEN);
        LAN_CODE_MAP.put("8点", LanCode.EIGHT);
        LAN_CODE_MAP.put("9点", LanCode.NINE);
        LAN_CODE_MAP.put(BIG_SG, LanCode.BIG_SG);
        LAN_CODE_MAP.put(SMALL_SG, LanCode.SMALL_SG);
        LAN_CODE_MAP.put(MIX_SG, LanCode.MIX_SG);
    }

    /**
     * Suit rank only breaks ties between equal card values; an unknown suit throws, so any
     * comparison touching that card fails.
     */
    private static int getSuitRank(String suit) {
        switch (suit) {
            case "黑桃":
                return 4;
            case "红桃":
                return 3;
            case "梅花":
                return 2;
            case "方片":
                return 1;
            default:
                throw new IllegalArgumentException("无效的花色: " + suit);
        }
    }

    /**
     * Ordering rank, unlike getCardPoint: K=13 is highest and A=1 lowest, while for points the
     * face cards count 0; an unknown non-numeric value throws NumberFormatException.
     */
    private static int getCardValueRank(String value) {
        switch (value) {
            case "J":
                return 11; // J值为11
            case "Q":
                return 12; // Q值为12
            case "K":
                return 13; // K值为13
            case "A":
                return 1; // A值为1
            default:
                return Integer.parseInt(value); // 数字牌的普通大小
        }
    }

    /**
     * True only when every card has the same face value, e.g. J,J,J; K,K,Q fails all three checks.
     */
    private static boolean isBigSanGong(List<Card> hand) {
        return hand.stream().map(Card::getValue).allMatch(x->x.equals("J"))
                || hand.stream().map(Card::getValue).allMatch(x->x.equals("Q"))
                || hand.stream().map(Card::getValue).allMatch(x->x.equals("K"));
    }

    /**
     * Every card must equal the first card's value and that value must not be a face card, so
     * 7,7,7 qualifies while J,J,J is left to isBigSanGong; an empty hand throws at get(0).
     */
    private static boolean isSmallSanGong(List<Card> hand) {
        String value = hand.get(0).getValue();
        if ("J".equals(value) || "Q".equals(value) || "K".equals(value)) {
            return false;
        }
        for (int i = 1; i < hand.size(); i++) {
            if (!hand.get(i).getValue().equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches all-face hands that are not one repeated face, e.g. J,Q,K or K,K,J.
     */
    private static boolean isMixtureSanGong(List<Card> hand) {
        if (!hand.stream().map(Card::getValue).allMatch(x->(x.equals("J") || x.equals("Q") || x.equals("K")))) {
            return false;
        }
        if (isBigSanGong(hand)) {
            return false;
        }
        return true;
    }

    /**
     * Sorts the caller's list in place, highest value first and then highest suit, so the hand's
     * order changes after any comparison.
     */
    private static void sortHand(List<Card> hand) {
        hand.sort((c1, c2) -> {
            int valueComparison = Integer.compare(getCardValueRank(c2.getValue()), getCardValueRank(c1.getValue()));
            if (valueComparison != 0) {
                return valueComparison;
            }
            return Integer.compare(getSuitRank(c2.getSuit()), getSuitRank(c1.getSuit()));
        });
    }


    /**
     * Compares position by position, value first and then suit at that same position; e.g. (K,5,2)
     * against (Q,9,9) returns positive at the first card, 13 vs 12. Assumes at least three cards
     * per hand.
     */
    private static int compareHand(List<Card> hand1, List<Card> hand2){
        sortHand(hand1);
        sortHand(hand2);

        for (int i = 0; i < 3; i++) {
            int valueComparison = Integer.compare(getCardValueRank(hand1.get(i).getValue()),
                    getCardValueRank(hand2.get(i).getValue()));
            if (valueComparison != 0) {
                return valueComparison;
            }
            int suitComparison = Integer.compare(getSuitRank(hand1.get(i).getSuit()),
                    getSuitRank(hand2.get(i).getSuit()));
            if (suitComparison != 0) {
                return suitComparison;
            }
        }
        return 0;
    }

    /**
     * Positive means hand1 wins, negative hand2, 0 a full tie; the size is not fixed, e.g. a small
     * type (2) against a point hand (0) returns 2.
     */
    public static int compareHands(List<Card> hand1, List<Card> hand2) {

        int type1Value = typeValueMap.getOrDefault(calculateSanGongType(hand1), 0);
        int type2Value = typeValueMap.getOrDefault(calculateSanGongType(hand2), 0);

        if (type1Value != type2Value) {
            return type1Value - type2Value;
        }

        // Equal ranks mean both hands are the same special type or both are point hands, so
        // testing hand1 alone picks the branch.
        if (isBigSanGong(hand1) || isMixtureSanGong(hand1) || isSmallSanGong(hand1)) {
            return compareHand(hand1, hand2);
        } else {
            int hand1Points = calculatePoints(hand1);
            int hand2Points = calculatePoints(hand2);

            if (hand1Points > hand2Points) {
                return 1;
            } else if (hand1Points < hand2Points) {
                return -1;
            } else {
                // Equal points fall back to the highest-card comparison.
                return compareHand(hand1, hand2);
            }
        }
    }

    /**
     * Example: 7, 8, A sums to 16, giving 6.
     */
    private static int calculatePoints(List<Card> hand) {
        int totalPoints = 0;
        for (Card card : hand) {
            totalPoints += getCardPoint(card.getValue());
        }
        return totalPoints % 10; // 取个位数字作为点数
    }

    private static int getCardPoint(String value) {
        switch (value) {
            case "J":
            case "Q":
            case "K":
                return 0; // J、Q、K 计为 0 点
            case "A":
                return 1; // A 计为 1 点
            default:
                return Integer.parseInt(value); // 数字牌返回它的数值
        }
    }

    /**
     * Each card adds either to the point sum or to the face count, and any value outside A, 2–10,
     * J, Q and K throws before classification. Example: J, Q, 5 gives a face count of 2 and 5
     * points, so the result is "5点".
     */
    public static String calculateSanGongType(List<Card> cards) {
        int gongCount = 0;
        int points = 0;
        for (Card card : cards) {
            switch (card.getValue()) {
                case "J":
                case "Q":
                case "K":
                    gongCount++;
                    break;
                case "A":
                    points += 1;
                    break;
                case "2":
                case "3":
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                case "9":
                case "10":
                    points += Integer.parseInt(card.getValue());
                    break;
                default:
                    throw new IllegalArgumentException("无效的牌: " + card);
            }
        }
        // A face count of 3 means all cards are faces, so exactly one of the two checks below
        // matches.
        if (gongCount == 3) {
            if (isBigSanGong(cards)) {
                return BIG_SG;
            }
            if (isMixtureSanGong(cards)) {
                return MIX_SG;
            }
        }
        // Also reached for number hands, so 4,4,4 returns SMALL_SG rather than "2点".
        if (isSmallSanGong(cards)) {
            return SMALL_SG;
        }
        // Hands like J, Q, 10 give 10 % 10, so the result is "0点".
        int finalPoints = points % 10;
        return finalPoints + "点";
    }

    /**
     * Expects a string produced by calculateSanGongType. Special types get their symbol prefix
     * after translation, and point types return the translated text alone. An unrecognized key
     * passes a null LanCode to I18nUtils.
     */
    public static String toDisplayName(String cardType, Locale locale) {
        LanCode lanCode = LAN_CODE_MAP.get(cardType);
        String message = I18nUtils.getMessage(lanCode, locale);
        return FUNC_MAP.containsKey(cardType) ? FUNC_MAP.get(cardType).apply(message) : message;
    }
}
