/*
 * Ranks five-card poker hands and picks the best five of seven cards. evaluateHand sorts a hand by
 * rank and classifies it as one of the hand-type constants. typeScoreMap turns each type into a
 * score, and compareHands breaks equal scores with a tie-breaker for that type, working on the
 * sorted hands. getStrongestPokers builds every five-card subset and sorts them with compareHands.
 * evaluateHand and compareHands sort the given lists in place, and every card value must be a key
 * of pokerValueScoreMap, since an unknown value gives a null that fails when unboxed.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DzPokerComparator {
    public static final String Royal_Flush = "皇家同花顺";
    public static final String Straight_Flush = "同花顺";
    public static final String Four_of_a_Kind = "四条";
    public static final String Full_House = "葫芦";
    public static final String Flush = "同花";
    public static final String Straight = "顺子";
    public static final String Three_of_a_Kind = "三条";
    public static final String Two_Pair = "两对";
    public static final String One_Pair = "对子";
    public static final String High_Card = "高牌";
    public static final String Invalid = "无效牌型";

    /**
     * Category scores run from 1 for a high card to 10 for a royal flush, with 0 for an invalid
     * hand. compareHands subtracts two of these, so the values must stay distinct for its switch
     * on one hand's type to cover both hands.
     */
    public static Map<String, Integer> typeScoreMap = new HashMap<String, Integer>() {
        {
            put(Royal_Flush, 10);
            put(Straight_Flush, 9);
            put(Four_of_a_Kind, 8);
            put(Full_House, 7);
            put(Flush, 6);
            put(Straight, 5);
            put(Three_of_a_Kind, 4);
            put(Two_Pair, 3);
            put(One_Pair, 2);
            put(High_Card, 1);
            put(Invalid, 0);
        }
    };

    /**
     * Maps each type constant to its language code; translateType returns null for any string that
     * is not one of these constants.
     */
    private static Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {
        {
            put(Royal_Flush, LanCode.POKER_HAND_ROYAL_FLUSH);
            put(Straight_Flush, LanCode.POKER_HAND_STRAIGHT_FLUSH);
            put(Four_of_a_Kind, LanCode.POKER_HAND_FOUR_OF_A_KIND);
            put(Full_House, LanCode.POKER_HAND_FULL_HOUSE);
            put(Flush, LanCode.POKER_HAND_FLUSH);
            put(Straight, LanCode.POKER_HAND_STRAIGHT);
            put(Three_of_a_Kind, LanCode.POKER_HAND_THREE_OF_A_KIND);
            put(Two_Pair, LanCode.POKER_HAND_TWO_PAIR);
            put(One_Pair, LanCode.POKER_HAND_ONE_PAIR);
            put(High_Card, LanCode.POKER_HAND_HIGH_CARD);
            put(Invalid, LanCode.POKER_HAND_INVALID);
        }
    };

    /**
     * Rank points keyed by card value text, with the ace only high at 14; the A-2-3-4-5 straight
     * is handled separately by isSmallStraight. The ten is keyed as "10", not as a single letter.
     */
    public static Map<String, Integer> pokerValueScoreMap = new HashMap<String, Integer>() {
        {
            put("A", 14);
            put("K", 13);
            put("Q", 12);
            put("J", 11);
            put("10", 10);
            put("9", 9);
            put("8", 8);
            put("7", 7);
            put("6", 6);
            put("5", 5);
            put("4", 4);
            put("3", 3);
            put("2", 2);
        }
    };


    /**
     * Demo that finds the best hand from two hole cards plus five public cards and prints it with
     * Card::display.
     */
    public static void main(String[] args) {
        List<Card> strongestPokers = getStrongestPokers(Card.of("方片8"),
                Card.of("红桃J"),
                Lists.newArrayList(Card.of("黑桃J"), Card.of("方片7"), Card.of("黑桃7"), Card.of("梅花10"), Card.of("红桃3"))
        );

        System.out.println(strongestPokers.stream().map(Card::display).collect(Collectors.joining(" ")));
    }

    /**
     * Five public cards plus two hole cards give seven, and each nested loop starts after the
     * previous index, so the loops yield C(7,5) = 21 distinct subsets with no reordered
     * duplicates. With fewer than five cards in total no subset is built, and the final get(-1)
     * throws IndexOutOfBoundsException.
     */
    public static List<Card> getStrongestPokers(Card cardOne, Card cardTwo, List<Card> publicCards) {
        List<Card> sevenCards = Lists.newArrayList();
        sevenCards.addAll(publicCards);
        sevenCards.add(cardOne);
        sevenCards.add(cardTwo);

        //所有可能组合
        List<List<Card>> allPossibles = new ArrayList<>();
        // 遍历七张牌中任选五张的所有组合
        for (int i = 0; i < sevenCards.size(); i++) {
            Card publicCardOne = sevenCards.get(i);
            for (int j = i + 1; j < sevenCards.size(); j++) {
                Card publicCardTwo = sevenCards.get(j);
                for (int k = j + 1; k < sevenCards.size(); k++) {
                    Card publicCardThree = sevenCards.get(k);
                    for (int l = k + 1; l < sevenCards.size(); l++) {
                        Card publicCardFour = sevenCards.get(l);
                        for (int m = l + 1; m < sevenCards.size(); m++) {
                            Card publicCardFive = sevenCards.get(m);
                            allPossibles.add(Lists.newArrayList(publicCardOne, publicCardTwo, publicCardThree, publicCardFour, publicCardFive));
                        }
                    }
                }
            }
        }
        // compareHands orders from weakest to strongest, so the strongest combination ends up
        // last.
        allPossibles.sort(DzPokerComparator::compareHands);
        return allPossibles.get(allPossibles.size() - 1);
    }

    public static LanCode translateType(String handType) {
        return lanCodeMap.get(handType);
    }

    // 对手牌进行评分
    public static String evaluateHand(List<Card> hand, Locale locale) {
        // Classifies with the constant-based overload, then looks up the localized name for that
        // type.
        String chineseType = evaluateHand(hand);
        return I18nUtils.getMessage(translateType(chineseType), locale);
    }

    public static String evaluateHand(List<Card> hand) {
        // Anything other than exactly five cards, null included, is reported as Invalid rather
        // than thrown.
        if (hand == null || hand.size() != 5) {
            return Invalid;
        }
        // isStraight's neighbour check and the royal flush test on index 4 both rely on this
        // ascending rank order.
        hand.sort(Comparator.comparingInt(c -> pokerValueScoreMap.get(c.getValue()))); // 升序 取最大的排最后

        boolean isFlush = isFlush(hand);
        boolean isStraight = isStraight(hand);
        Map<Integer, Integer> rankCounts = getRankCounts(hand);

        // Checks run from strongest down, so a hand gets its best type. For example, a suited
        // 10-J-Q-K-A has the ace (14) at index 4 and is not the wheel, so it is Royal_Flush, while
        // a suited 9-10-J-Q-K falls to Straight_Flush.
        if (isFlush && isStraight && !isSmallStraight(hand) && pokerValueScoreMap.get(hand.get(4).getValue()) == 14) {
            return Royal_Flush;
        } else if (isFlush && isStraight) {
            return Straight_Flush;
        } else if (rankCounts.containsValue(4)) {
            return Four_of_a_Kind;
        } else if (rankCounts.containsValue(3) && rankCounts.containsValue(2)) {
            return Full_House;
        } else if (isFlush) {
            return Flush;
        } else if (isStraight) {
            return Straight;
        } else if (rankCounts.containsValue(3)) {
            return Three_of_a_Kind;
        } else if (Collections.frequency(new ArrayList<>(rankCounts.values()), 2) == 2) {
            return Two_Pair;
        } else if (rankCounts.containsValue(2)) {
            return One_Pair;
        } else {
            return High_Card;
        }
    }

    private static boolean isFlush(List<Card> hand) {
        String firstSuit = hand.get(0).getSuit();
        for (Card card : hand) {
            if (!card.getSuit().equals(firstSuit)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isStraight(List<Card> hand) {
        // The wheel A-2-3-4-5 sorts as 2-3-4-5-A with the ace scored 14, which the consecutive
        // check below would reject, so it is accepted here first.
        if (isSmallStraight(hand)) {
            return true;
        }
        // Needs the hand already sorted ascending: each next score must be exactly one higher, so
        // a repeated rank or a gap such as 6-7-8-9-J fails.
        for (int i = 0; i < hand.size() - 1; i++) {
            if (pokerValueScoreMap.get(hand.get(i + 1).getValue()) != pokerValueScoreMap.get(hand.get(i).getValue()) + 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSmallStraight(List<Card> hand) {
        Set<String> uniques = hand.stream().map(Card::getValue).collect(Collectors.toSet());
        // Fewer than five distinct values means a repeated rank, which can never be the wheel.
        if (uniques.size() < 5) {
            return false;
        }
        return uniques.contains("A") && uniques.contains("2") && uniques.contains("3") && uniques.contains("4") && uniques.contains("5");
    }

    private static Map<Integer, Integer> getRankCounts(List<Card> hand) {
        Map<Integer, Integer> rankCounts = new HashMap<>();
        for (Card card : hand) {
            // Counts are keyed by rank score rather than by value string; the category checks only
            // look at the count values.
            rankCounts.put(pokerValueScoreMap.get(card.getValue()), rankCounts.getOrDefault(pokerValueScoreMap.get(card.getValue()), 0) + 1);
        }
        return rankCounts;
    }

    /**
     * Compares categories only, so two flushes count as the same type whatever their ranks.
     */
    public static boolean isSameType(List<Card> hand1, List<Card> hand2) {
        String onesHandType = evaluateHand(hand1);
        String otherHandType = evaluateHand(hand2);

        int onesScore = typeScoreMap.get(onesHandType);
        int otherScore = typeScoreMap.get(otherHandType);

        return onesScore == otherScore;
    }

    // 比较两副手牌
    public static int compareHands(List<Card> hand1, List<Card> hand2) {
        String onesHandType = evaluateHand(hand1);
        String otherHandType = evaluateHand(hand2);

        int onesScore = typeScoreMap.get(onesHandType);
        int otherScore = typeScoreMap.get(otherHandType);

        // Only the sign matters to callers; for example, a flush (6) against a straight (5)
        // returns 1.
        int compare = onesScore - otherScore;
        if (compare != 0) {
            return compare;
        }

        // The tie-breakers read cards by index from the high end, so both hands are put in
        // ascending rank order here, which also reorders the callers' lists.
        hand1.sort(Comparator.comparingInt(c -> pokerValueScoreMap.get(c.getValue()))); // 升序 取最大的排最后
        hand2.sort(Comparator.comparingInt(c -> pokerValueScoreMap.get(c.getValue()))); // 升序 取最大的排最后

        // Equal scores mean both hands have the same type, so switching on the first hand's type
        // is enough.
        switch (onesHandType) {
            case Royal_Flush:
                return 0; // 皇家同花顺相同没有高下之分
            case Straight_Flush:
                return compareStraight(hand1, hand2); // 同花顺比较最高牌
            case Four_of_a_Kind:
                return compareFourOfAKind(hand1, hand2); // 四条比较点数
            case Full_House:
                return compareFullHouse(hand1, hand2); // 葫芦比较三条和对子的点数
            case Flush:
                return compareHighCard(hand1, hand2); // 同花比较最高牌
            case Straight:
                return compareStraight(hand1, hand2); // 顺子比较最高点数
            case Three_of_a_Kind:
                return compareThreeOfAKind(hand1, hand2); // 三条比较点数
            case Two_Pair:
                return compareTwoPair(hand1, hand2); // 两对比较最大对的点数，然后比较第二对，然后比较剩余的牌
            case One_Pair:
                return compareOnePair(hand1, hand2); // 对子比较点数，然后比较剩余的牌
            case High_Card:
                return compareHighCard(hand1, hand2); // 高牌比较所有点数
            default:
                return 0;
        }
    }

    // 比较高牌
    private static int compareHighCard(List<Card> hand1, List<Card> hand2) {
        // Walks from index 4 down to 0, so the highest differing rank decides. For example,
        // A-K-9-5-3 against A-K-8-7-2 returns 9 - 8 = 1 at the third step. Both hands must have
        // equal length and ascending order.
        for (int i = hand1.size() - 1; i >= 0; i--) {
            int compare = pokerValueScoreMap.get(hand1.get(i).getValue()) - pokerValueScoreMap.get(hand2.get(i).getValue());
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    // 比较顺子
    private static int compareStraight(List<Card> hand1, List<Card> hand2) {
        boolean hand1IsSmallStraight = false;
        boolean hand2IsSmallStraight = false;

        if (isSmallStraight(hand1)) {
            hand1IsSmallStraight = true;
        }

        if (isSmallStraight(hand2)) {
            hand2IsSmallStraight = true;
        }

        // The wheel ranks below every other straight, so when only one hand has it, that hand
        // loses.
        if (hand1IsSmallStraight ^ hand2IsSmallStraight) {
            return hand1IsSmallStraight ? -1 : 1;
        }

        // Two wheels tie; any other pair of straights is decided by the top card, so 10-high beats
        // 9-high.
        if (hand1IsSmallStraight && hand2IsSmallStraight) {
            return 0;
        }

        return compareHighCard(hand1, hand2);
    }

    // 比较四条
    private static int compareFourOfAKind(List<Card> hand1, List<Card> hand2) {
        int fourOfKind1 = getFourOfAKindRank(hand1);
        int fourOfKind2 = getFourOfAKindRank(hand2);

        if (fourOfKind1 > fourOfKind2) {
            return 1;
        } else if (fourOfKind1 < fourOfKind2) {
            return -1;
        } else {
            return compareKicker(hand1, hand2);
        }
    }

    /**
     * Counts how many cards share each card's rank and returns the first rank seen four times, or
     * -1 if there is none. getThreeOfAKindRank and getPairRank use the same pattern with counts 3
     * and 2.
     */
    private static int getFourOfAKindRank(List<Card> hand) {
        for (Card card : hand) {
            int count = (int) hand.stream().filter(c -> pokerValueScoreMap.get(c.getValue()).equals(pokerValueScoreMap.get(card.getValue()))).count();
            if (count == 4) {
                return pokerValueScoreMap.get(card.getValue());
            }
        }
        return -1;
    }

    // 比较葫芦
    private static int compareFullHouse(List<Card> hand1, List<Card> hand2) {
        // The trip rank decides first; equal trips fall to compareOnePair, which compares the rank
        // that has count 2 and then all cards.
        int threeOfKind1 = getThreeOfAKindRank(hand1);
        int threeOfKind2 = getThreeOfAKindRank(hand2);

        if (threeOfKind1 > threeOfKind2) {
            return 1;
        } else if (threeOfKind1 < threeOfKind2) {
            return -1;
        } else {
            return compareOnePair(hand1, hand2);
        }
    }

    private static int getThreeOfAKindRank(List<Card> hand) {
        for (Card card : hand) {
            int count = (int) hand.stream().filter(c -> pokerValueScoreMap.get(c.getValue()).equals(pokerValueScoreMap.get(card.getValue()))).count();
            if (count == 3) {
                return pokerValueScoreMap.get(card.getValue());
            }
        }
        return -1;
    }

    // 比较三条
    private static int compareThreeOfAKind(List<Card> hand1, List<Card> hand2) {
        int threeOfKind1 = getThreeOfAKindRank(hand1);
        int threeOfKind2 = getThreeOfAKindRank(hand2);

        if (threeOfKind1 > threeOfKind2) {
            return 1;
        } else if (threeOfKind1 < threeOfKind2) {
            return -1;
        } else {
            return compareKicker(hand1, hand2);
        }
    }

    // 比较两对
    private static int compareTwoPair(List<Card> hand1, List<Card> hand2) {
        List<Integer> pairs1 = getTwoPairRanks(hand1);
        List<Integer> pairs2 = getTwoPairRanks(hand2);

        if (pairs1.get(0) > pairs2.get(0)) {
            return 1;
        } else if (pairs1.get(0) < pairs2.get(0)) {
            return -1;
        }

        if (pairs1.get(1) > pairs2.get(1)) {
            return 1;
        } else if (pairs1.get(1) < pairs2.get(1)) {
            return -1;
        }

        return compareKicker(hand1, hand2);
    }

    /**
     * Collects each rank that appears exactly twice, adding it only once, then orders the ranks
     * highest first, so J-J-7-7-10 gives [11, 7]. compareTwoPair reads indices 0 and 1, so it
     * expects a hand classified as Two_Pair.
     */
    private static List<Integer> getTwoPairRanks(List<Card> hand) {
        List<Integer> pairs = new ArrayList<>();
        for (Card card : hand) {
            int count = (int) hand.stream().filter(c -> pokerValueScoreMap.get(c.getValue()).equals(pokerValueScoreMap.get(card.getValue()))).count();
            if (count == 2 && !pairs.contains(pokerValueScoreMap.get(card.getValue()))) {
                pairs.add(pokerValueScoreMap.get(card.getValue()));
            }
        }
        pairs.sort(Collections.reverseOrder());
        return pairs;
    }

    // 比较对子
    private static int compareOnePair(List<Card> hand1, List<Card> hand2) {
        int pair1 = getPairRank(hand1);
        int pair2 = getPairRank(hand2);

        if (pair1 > pair2) {
            return 1;
        } else if (pair1 < pair2) {
            return -1;
        } else {
            return compareKicker(hand1, hand2);
        }
    }

    /**
     * In a full house this returns the pair's rank, because the trip rank has count 3 rather than
     * 2.
     */
    private static int getPairRank(List<Card> hand) {
        for (Card card : hand) {
            int count = (int) hand.stream().filter(c -> pokerValueScoreMap.get(c.getValue()).equals(pokerValueScoreMap.get(card.getValue()))).count();
            if (count == 2) {
                return pokerValueScoreMap.get(card.getValue());
            }
        }
        return -1;
    }

    // 比较剩余的牌
    private static int compareKicker(List<Card> hand1, List<Card> hand2) {
        // Delegates to compareHighCard, so all five cards are compared from the highest down,
        // matched cards included.
        return compareHighCard(hand1, hand2);
    }
}
