/*
 * Classifies a three-card hand into one of six categories and compares two hands, where each card
 * is a Pair whose key is the suit name and whose value is the rank string. compareHands runs
 * checkCardType on both hands and ranks the categories through compareHandType. When the
 * categories are equal, it hands all six cards to the tie-breaker for that category. The
 * tie-breakers compare ranks first and fall back to suit factors only when every rank matches. All
 * methods read three shared static lookup maps, and any suit, rank or category string missing from
 * them makes get return null, which throws NullPointerException when unboxed to int.
 */
package com.brabevia.game_bot.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class ZjhComparator {
    /**
     * Suit strength is used only as a last tie-breaker, and the higher factor wins, so 黑桃 (4)
     * beats 方片 (1).
     */
    public static Map<String, Integer> typeToFactor = new HashMap<String, Integer>(){{
        this.put("黑桃", 4);
        this.put("红桃", 3);
        this.put("梅花", 2);
        this.put("方片", 1);
    }};
    /**
     * Rank index for each face string; because A is 14, the only straight containing A is Q-K-A,
     * and A-2-3 fails isConsecutive's gap-of-one test.
     */
    public static Map<String, Integer> value2Index = new HashMap<String, Integer>(){{
        this.put("A", 14);
        this.put("K", 13);
        this.put("Q", 12);
        this.put("J", 11);
        this.put("10", 10);
        this.put("9", 9);
        this.put("8", 8);
        this.put("7", 7);
        this.put("6", 6);
        this.put("5", 5);
        this.put("4", 4);
        this.put("3", 3);
        this.put("2", 2);
    }};
    /**
     * Category ranking read by compareHandType, where a higher factor is a stronger category.
     */
    public static Map<String, Integer> zjhType2Factor = new HashMap<String, Integer>(){{
        this.put("豹子", 6);
        this.put("顺金", 5);
        this.put("金花", 4);
        this.put("顺子", 3);
        this.put("对子", 2);
        this.put("单张", 1);
    }};



    // 判断牌型的方法
    public static String checkCardType(Pair<String, String> card1,
                                Pair<String, String> card2,
                                Pair<String, String> card3) {
        String[] values = new String[]{card1.getValue(), card2.getValue(), card3.getValue()};
        String[] suits = new String[]{card1.getKey(), card2.getKey(), card3.getKey()};

        // The string sort is lexicographic ("10" sorts before "2"), but no later step depends on
        // it: the set ignores order and isConsecutive sorts by rank index itself.
        Arrays.sort(values);  // 对点数进行排序

        // 提取唯一值集合
        Set<String> uniqueValues = new HashSet<>(Arrays.asList(values));

        boolean sameSuit = suits[0].equals(suits[1]) && suits[1].equals(suits[2]);
        boolean consecutive = isConsecutive(values);

        // The order of checks matters: three equal ranks are caught first, and a same-suit
        // straight must be tested before a plain flush or straight. Example: 黑桃 J, 黑桃 Q, 黑桃 K
        // gives 顺金, while 红桃 5, 梅花 5, 方片 9 has two distinct ranks and gives 对子.
        if (uniqueValues.size() == 1) {
            return "豹子";
        } else if (sameSuit && consecutive) {
            return "顺金";
        } else if (sameSuit) {
            return "金花";
        } else if (consecutive) {
            return "顺子";
        } else if (uniqueValues.size() == 2) {
            return "对子";
        } else {
            return "单张";
        }
    }

    // 判断点数是否为顺子
    private static boolean isConsecutive(String[] values) {
        int[] indices = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // A rank missing from value2Index yields null here, and unboxing it into the int array
            // throws NullPointerException.
            indices[i] = value2Index.get(values[i]);
        }
        Arrays.sort(indices);
        // Assumes exactly three values. Example: 9, 10, J become 9, 10, 11, so both gaps are 1 and
        // the result is true; any repeated rank leaves a gap of 0 and the result is false.
        return (indices[2] - indices[1] == 1) && (indices[1] - indices[0] == 1);
    }

    /**
     * 比较两手牌的方法
     *
     * @param hand1Card1 第一手牌的第一张牌
     * @param hand1Card2 第一手牌的第二张牌
     * @param hand1Card3 第一手牌的第三张牌
     * @param hand2Card1 第二手牌的第一张牌
     * @param hand2Card2 第二手牌的第二张牌
     * @param hand2Card3 第二手牌的第三张牌
     * @return 如果第一手牌比第二手牌大，返回正数；如果第一手牌比第二手牌小，返回负数；如果两手牌相等，返回0
     */
    public static int compareHands(
            Pair<String, String> hand1Card1, Pair<String, String> hand1Card2, Pair<String, String> hand1Card3,
            Pair<String, String> hand2Card1, Pair<String, String> hand2Card2, Pair<String, String> hand2Card3) {

        // 判断第一手牌的牌型
        String hand1Type = checkCardType(hand1Card1, hand1Card2, hand1Card3);

        // 判断第二手牌的牌型
        String hand2Type = checkCardType(hand2Card1, hand2Card2, hand2Card3);

        // 比较两手牌的牌型
        int typeComparison = compareHandType(hand1Type, hand2Type);
        // Different categories settle the result at once, as -1 or 1 from Integer.compare.
        if (typeComparison != 0) {
            return typeComparison;  // 牌型不同，直接返回结果
        }

        // 如果牌型相同，进一步比较
        switch (hand1Type) {
            // Both hands are in the same category here, so each tie-breaker can assume that
            // category's shape in both hands.
            case "豹子":
                return compareBaozi(hand1Card1, hand1Card2, hand1Card3, hand2Card1, hand2Card2, hand2Card3);
            case "顺金":
                return compareShunjin(hand1Card1, hand1Card2, hand1Card3, hand2Card1, hand2Card2, hand2Card3);
            case "金花":
                return compareJinhua(hand1Card1, hand1Card2, hand1Card3, hand2Card1, hand2Card2, hand2Card3);
            case "顺子":
                return compareShunzi(hand1Card1, hand1Card2, hand1Card3, hand2Card1, hand2Card2, hand2Card3);
            case "对子":
                return compareDuizi(hand1Card1, hand1Card2, hand1Card3, hand2Card1, hand2Card2, hand2Card3);
            case "单张":
                return compareDanzhang(hand1Card1, hand1Card2, hand1Card3, hand2Card1, hand2Card2, hand2Card3);
            default:
                // 未知牌型，视为相等
                return 0;
        }
    }

    // 辅助函数，用于比较两手牌的牌型
    public static int compareHandType(String type1, String type2) {
        // Integer.compare yields -1, 0 or 1, and an unrecognized type string makes get return
        // null, which throws when unboxed.
        return Integer.compare(zjhType2Factor.get(type1), zjhType2Factor.get(type2));
    }

    // 辅助函数，用于比较两个豹子牌
    public static int compareBaozi(
            Pair<String, String> card1, Pair<String, String> card2, Pair<String, String> card3,
            Pair<String, String> card4, Pair<String, String> card5, Pair<String, String> card6) {

        // 比较豹子牌的点数
        int i = compareCardValue(card1.getValue(), card4.getValue());
        // In a triple all three ranks match, so card1 and card4 alone stand for each hand's rank.
        // Two K triples give 0 here, and suits decide.
        if (i == 0) {
            // 如果点数相同，比较最大花色因子
            int maxType1 = Math.max(Math.max(typeToFactor.get(card1.getKey()), typeToFactor.get(card2.getKey())), typeToFactor.get(card3.getKey()));
            int maxType2 = Math.max(Math.max(typeToFactor.get(card4.getKey()), typeToFactor.get(card5.getKey())), typeToFactor.get(card6.getKey()));
            return Integer.compare(maxType1, maxType2);
        } else {
            return i;
        }
    }

    // 辅助函数，用于比较卡片值
    private static int compareCardValue(String value, String value1) {
        // Returns the rank difference, not just its sign: A against 10 gives 14 - 10 = 4, so
        // compareHands can return values outside -1..1 and callers should test only the sign.
        return value2Index.get(value) - value2Index.get(value1);
    }


    // 辅助函数，用于比较两手顺金牌
    public static int compareShunjin(
            Pair<String, String> card1, Pair<String, String> card2, Pair<String, String> card3,
            Pair<String, String> card4, Pair<String, String> card5, Pair<String, String> card6) {

        // 提取两手牌的面值
        String[] hand1Values = {card1.getValue(), card2.getValue(), card3.getValue()};
        String[] hand2Values = {card4.getValue(), card5.getValue(), card6.getValue()};

        // 排序面值数组
        Arrays.sort(hand1Values, Comparator.comparing(value2Index::get));
        // Comparator.comparing on value2Index::get sorts by rank index, so position 2 holds the
        // top card.
        Arrays.sort(hand2Values, Comparator.comparing(value2Index::get));

        // 比较面值最大的卡片
        int i = compareCardValue(hand1Values[2], hand2Values[2]);
        // Straights with equal top cards have the same three ranks, so only suit remains, and
        // since each hand is one suit its maximum factor is simply that suit.
        if (i == 0) {
            // 如果面值相同，比较最大花色因子
            int maxType1 = Math.max(Math.max(typeToFactor.get(card1.getKey()), typeToFactor.get(card2.getKey())), typeToFactor.get(card3.getKey()));
            int maxType2 = Math.max(Math.max(typeToFactor.get(card4.getKey()), typeToFactor.get(card5.getKey())), typeToFactor.get(card6.getKey()));
            return Integer.compare(maxType1, maxType2);
        } else {
            return i;
        }
    }

    // 辅助函数，用于比较两手金花牌
    public static int compareJinhua(
            Pair<String, String> card1, Pair<String, String> card2, Pair<String, String> card3,
            Pair<String, String> card4, Pair<String, String> card5, Pair<String, String> card6) {

        // 比较花色
        String hand1Type = card1.getKey();
        String hand2Type = card4.getKey();
        // A flush has one suit, so the first card's suit decides. Suit is only used after all
        // values are equal.
        int compare = Integer.compare(typeToFactor.get(hand1Type), typeToFactor.get(hand2Type));

        // 提取两手牌的面值
        String[] hand1Values = {card1.getValue(), card2.getValue(), card3.getValue()};
        String[] hand2Values = {card4.getValue(), card5.getValue(), card6.getValue()};

        // 排序面值数组
        Arrays.sort(hand1Values, Comparator.comparing(value2Index::get));
        Arrays.sort(hand2Values, Comparator.comparing(value2Index::get));

        // 比较面值
        for (int i = 2; i >= 0; i--) {
            // Walks from the highest card down, and the first differing rank decides; for example
            // A-9-4 beats A-8-7 at the middle card.
            int comparison = compareCardValue(hand1Values[i], hand2Values[i]);
            if (comparison != 0) {
                return comparison;
            }
        }

        // 如果三张牌面值完全相同，则比较花色
        return compare;
    }

    // 辅助函数，用于比较两手顺子牌
    public static int compareShunzi(
            Pair<String, String> card1, Pair<String, String> card2, Pair<String, String> card3,
            Pair<String, String> card4, Pair<String, String> card5, Pair<String, String> card6) {

        // 提取两手牌的面值
        Pair[] hand1Values = {card1, card2, card3};
        // These are raw Pair arrays, which is why getValue and getKey need casts to String below.
        Pair[] hand2Values = {card4, card5, card6};

        // 排序面值数组
        Arrays.sort(hand1Values, Comparator.comparing(o -> value2Index.get((String) o.getValue())));
        Arrays.sort(hand2Values, Comparator.comparing(o -> value2Index.get((String) o.getValue())));

        // 比较面值最大的卡片
        int i = compareCardValue((String) hand1Values[2].getValue(), (String) hand2Values[2].getValue());
        // Equal top cards mean equal ranks throughout, so suits are compared card by card from the
        // highest down and the first difference decides.
        if (i == 0) {
            // 如果面值相同，比较花色
            for (int j = 2; j >= 0; j--) {
                String hand1Type = (String) hand1Values[j].getKey();
                String hand2Type = (String) hand2Values[j].getKey();
                int compare = Integer.compare(typeToFactor.get(hand1Type), typeToFactor.get(hand2Type));
                if (compare != 0) {
                    return compare;
                }
            }
            // Every position matched in both rank and suit.
            return 0;
        } else {
            return i;
        }
    }

    // 辅助函数，用于比较两个对子牌
    public static int compareDuizi(
            Pair<String, String> card1, Pair<String, String> card2, Pair<String, String> card3,
            Pair<String, String> card4, Pair<String, String> card5, Pair<String, String> card6) {

        // 提取两手牌中的对子面值
        String hand1PairValue = card1.getValue().equals(card2.getValue()) ? card1.getValue() : card3.getValue();
        String hand2PairValue = card4.getValue().equals(card5.getValue()) ? card4.getValue() : card6.getValue();

        // 比较对子面值
        int pairComparison = compareCardValue(hand1PairValue, hand2PairValue);
        if (pairComparison != 0) {
            return pairComparison;
        }

        // 比较单张面值（单张可能在任意位置）
        String hand1SingleValue = card1.getValue().equals(card2.getValue()) ? card3.getValue()
                : card1.getValue().equals(card3.getValue()) ? card2.getValue() : card1.getValue();
        String hand2SingleValue = card4.getValue().equals(card5.getValue()) ? card6.getValue()
                : card4.getValue().equals(card6.getValue()) ? card5.getValue() : card4.getValue();
        int singleCompare = compareCardValue(hand1SingleValue, hand2SingleValue);
        if (singleCompare != 0) {
            return singleCompare;
        }

        // 比较对子花色
        String hand1PairType = card1.getValue().equals(card2.getValue()) ? card1.getKey() : card3.getKey();
        String hand2PairType = card4.getValue().equals(card5.getValue()) ? card4.getKey() : card6.getKey();
        pairComparison = Integer.compare(typeToFactor.get(hand1PairType), typeToFactor.get(hand2PairType));
        if (pairComparison != 0) {
            return pairComparison;
        }

        // 比较单张花色
        String hand1SingleType = card1.getValue().equals(card2.getValue()) ? card3.getKey()
                : card1.getValue().equals(card3.getValue()) ? card2.getKey() : card1.getKey();
        String hand2SingleType = card4.getValue().equals(card5.getValue()) ? card6.getKey()
                : card4.getValue().equals(card6.getValue()) ? card5.getKey() : card4.getKey();
        singleCompare = Integer.compare(typeToFactor.get(hand1SingleType), typeToFactor.get(hand2SingleType));
        if (singleCompare != 0) {
            return singleCompare;
        }

        // 两手牌完全相同，判定为平局
        return 0;
    }

    // 辅助函数，用于比较两手单张牌
    public static int compareDanzhang(
            Pair<String, String> card1, Pair<String, String> card2, Pair<String, String> card3,
            Pair<String, String> card4, Pair<String, String> card5, Pair<String, String> card6) {

        // 提取两手牌的面值
        Pair<String, String>[] hand1Values = new Pair[]{card1, card2, card3};
        // The arrays are sorted by rank index so that position 2 is the highest card in each hand.
        Pair<String, String>[] hand2Values = new Pair[]{card4, card5, card6};

        // 排序面值数组
        Arrays.sort(hand1Values, Comparator.comparing(o -> value2Index.get(o.getValue())));
        Arrays.sort(hand2Values, Comparator.comparing(o -> value2Index.get(o.getValue())));

        // 比较面值
        for (int j = 2; j >= 0; j--) {
            String hand1Value = hand1Values[j].getValue();
            String hand2Value = hand2Values[j].getValue();
            int compare = compareCardValue(hand1Value, hand2Value);
            if (compare != 0) {
                return compare;
            }
        }
        for (int j = 2; j >= 0; j--) {
            String hand1Type = hand1Values[j].getKey();
            String hand2Type = hand2Values[j].getKey();
            // Suits are compared position by position from the top card down, only after all
            // values are equal.
            int compare = Integer.compare(typeToFactor.get(hand1Type), typeToFactor.get(hand2Type));
            if (compare != 0) {
                return compare;
            }
        }

        // 如果三张牌完全相同，则判定为平局
        return 0;
    }



}
