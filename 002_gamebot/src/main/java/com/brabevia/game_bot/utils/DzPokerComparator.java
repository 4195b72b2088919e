/*
 * Picks the strongest five-card poker hand out of two hole cards and the shared board cards, and
 * ranks five-card hands against each other. getStrongestPokers builds every five-card subset,
 * sorts them with compareHands and takes the last one. compareHands ranks each hand's category
 * through evaluateHand and typeScoreMap, then breaks ties within a category with the rank helpers.
 * Card ranks are read through pokerValueScoreMap, so every card value must be one of its keys.
 * evaluateHand and compareHands sort the lists they are given in place, ascending by rank, and the
 * tie-break helpers depend on that order.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DzPokerComparator {

    /**
     * Hand category names; evaluateHand returns one of them and each is a key of typeScoreMap, so
     * a renamed constant must stay a key there.
     */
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
    /**
     * Returned for a null hand or one whose size is not five; it scores 0, below every real hand.
     */
    public static final String Invalid = "无效牌型";

    /**
     * Category strength for compareHands, where only the difference matters: a flush (6) against a
     * straight (5) gives 1, so the flush sorts later and wins.
     */
    public static Map<String, Integer> typeScoreMap = new HashMap<String, Integer>() {{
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
    }};

    /**
     * Rank of each card value, from 2 up to 14 for the ace, which only counts high here. A value
     * missing from this map makes get return null, and unboxing that throws NullPointerException.
     */
    public static Map<String, Integer> pokerValueScoreMap = new HashMap<String, Integer>() {{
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
    }};

    /**
     * Sample run: the best five of two hole cards and five board cards, printed with Card::display
     * and joined by spaces.
     */
    public static void main(String[] args) {
        List<Card> pokers = getStrongestPokers(Card.of("方片8"), Card.of("红桃J"), Lists.newArrayList(Card.of("黑桃J"), Card.of("方片7"), Card.of("黑桃7"), Card.of("梅花10"), Card.of("红桃3")));
        System.out.println(pokers.stream().map(Card::display).collect(Collectors.joining(" ")));
    }

    /**
     * With five board cards the seven cards give 21 five-card subsets (7 choose 5); with three
     * board cards there are 10. Fewer than five cards in all leaves allPossibles empty, and
     * get(-1) then throws IndexOutOfBoundsException.
     */
    public static List<Card> getStrongestPokers(Card cardOne, Card cardTwo, List<Card> publicCards) {
        List<Card> sevenCards = Lists.newArrayList();
        sevenCards.addAll(publicCards);
        sevenCards.add(cardOne);
        sevenCards.add(cardTwo);

        List<List<Card>> allPossibles = new ArrayList<>();

        // Each index starts after the previous one, so every subset is listed exactly once, in
        // index order, with no repeats.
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


        // Ascending sort, weakest first. List.sort is stable, so hands that compare equal keep
        // their generation order, and the last of a tied top group is returned.
        allPossibles.sort(DzPokerComparator::compareHands);

        return allPossibles.get(allPossibles.size() - 1);
    }


    /**
     * Tests categories from strongest to weakest, so the first match wins; for example, a straight
     * flush is reported as such and not as a flush.
     */
    public static String evaluateHand(List<Card> hand) {
        if (hand == null || hand.size() != 5) {
            return Invalid;
        }

        // isStraight and the royal check on index 4 both need ascending rank order.
        hand.sort(Comparator.comparingInt(a -> pokerValueScoreMap.get(a.getValue())));

        boolean isFlush = isFlush(hand);
        boolean isStraight = isStraight(hand);
        // Maps each rank to the number of cards that have it, e.g. 7 7 7 2 2 gives {7=3, 2=2}.
        Map<Integer, Integer> rankCounts = getRankCounts(hand);

        // After the ascending sort, index 4 holds the top card; a straight flush topped by an ace
        // (14) is the royal one.
        if (isFlush && isStraight && pokerValueScoreMap.get(hand.get(4).getValue()) == 14) {
            return Royal_Flush;
        }
        if (isFlush && isStraight) {
            return Straight_Flush;
        }
        if (rankCounts.containsValue(4)) {
            return Four_of_a_Kind;
        }
        if (rankCounts.containsValue(3) && rankCounts.containsValue(2)) {
            return Full_House;
        }
        if (isFlush) {
            return Flush;
        }
        if (isStraight) {
            return Straight;
        }
        if (rankCounts.containsValue(3)) {
            return Three_of_a_Kind;
        }
        // True when two distinct ranks are each seen twice, e.g. K K 4 4 9 gives counts {13=2,
        // 4=2, 9=1}.
        if (Collections.frequency(new ArrayList<>(rankCounts.values()), 2) == 2) {
            return Two_Pair;
        }
        if (rankCounts.containsValue(2)) {
            return One_Pair;
        }
        return High_Card;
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

    /**
     * Expects ascending order: each rank must be exactly one above the one before, so 10 J Q K A
     * (10 to 14) passes, and any repeated rank fails.
     */
    private static boolean isStraight(List<Card> hand) {
        for (int i = 0; i < hand.size() - 1; i++) {
            if (pokerValueScoreMap.get(hand.get(i + 1).getValue()) != pokerValueScoreMap.get(hand.get(i).getValue()) + 1) {
                return false;
            }
        }
        return true;
    }

    private static Map<Integer, Integer> getRankCounts(List<Card> hand) {
        Map<Integer, Integer> rankCounts = new HashMap<>();
        for (Card card : hand) {
            rankCounts.put(pokerValueScoreMap.get(card.getValue()), rankCounts.getOrDefault(pokerValueScoreMap.get(card.getValue()), 0) + 1);
        }
        return rankCounts;
    }

    /**
     * Negative, zero or positive as hand1 is weaker than, equal to or stronger than hand2.
     * Different categories are decided by the difference of their typeScoreMap scores; within the
     * same category, the matching tie-break helper decides.
     */
    public static int compareHands(List<Card> hand1, List<Card> hand2) {
        String onesHandType = evaluateHand(hand1);
        String otherHandType = evaluateHand(hand2);

        int onesScore = typeScoreMap.get(onesHandType);
        int otherScore = typeScoreMap.get(otherHandType);

        int compare = onesScore - otherScore;
        if (compare != 0) {
            return compare;
        }

        // The tie-break helpers read cards by position, from the highest card at the last index
        // down.
        hand1.sort(Comparator.comparingInt(a -> pokerValueScoreMap.get(a.getValue())));
        hand2.sort(Comparator.comparingInt(a -> pokerValueScoreMap.get(a.getValue())));

        switch (onesHandType) {
            // Every royal flush has the same ranks, so they always tie.
            case Royal_Flush:
                return 0;
            case Straight_Flush:
            case Straight:
                return compareHighCard(hand1, hand2);
            case Four_of_a_Kind:
                return compareFourOfAKind(hand1, hand2);
            case Full_House:
                return compareFullHouse(hand1, hand2);
            case Flush:
                return compareHighCard(hand1, hand2);
            case Three_of_a_Kind:
                return compareThreeOfAKind(hand1, hand2);
            case Two_Pair:
                return compareTwoPair(hand1, hand2);
            case One_Pair:
                return compareOnePair(hand1, hand2);
            case High_Card:
                return compareHighCard(hand1, hand2);
            // Reached only for Invalid; the scores matched and every category has its own score,
            // so both hands are Invalid.
            default:
                return 0;
        }
    }

    /**
     * Compares the hands position by position from the last, highest card down and returns the
     * first rank difference, or 0 when all match. Both hands must be sorted ascending and be of
     * equal length.
     */
    private static int compareHighCard(List<Card> hand1, List<Card> hand2) {
        for (int i = hand1.size() - 1; i >= 0; i--) {
            int compare = pokerValueScoreMap.get(hand1.get(i).getValue()) - pokerValueScoreMap.get(hand2.get(i).getValue());
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    /**
     * The higher quad rank wins. When the quads are equal, the whole sorted hands decide, and the
     * fifth card is then the only difference.
     */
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
     * Returns the rank found on exactly four cards, or -1 if there is none; each card's rank is
     * counted across the whole hand.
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

    /**
     * The triples decide first. Equal triples fall to compareOnePair, which finds the pair in a
     * full house, because only the pair's rank has a count of exactly 2.
     */
    private static int compareFullHouse(List<Card> hand1, List<Card> hand2) {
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

    /**
     * Returns the rank on exactly three cards, or -1; in a full house this skips the pair.
     */
    private static int getThreeOfAKindRank(List<Card> hand) {
        for (Card card : hand) {
            int count = (int) hand.stream().filter(c -> pokerValueScoreMap.get(c.getValue()).equals(pokerValueScoreMap.get(card.getValue()))).count();
            if (count == 3) {
                return pokerValueScoreMap.get(card.getValue());
            }
        }
        return -1;
    }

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

    /**
     * Both lists put the high pair first, so the higher pairs are compared, then the lower pairs,
     * then all five cards; e.g. K K 4 4 9 beats K K 3 3 A at the second pair, 4 against 3.
     */
    private static int compareTwoPair(List<Card> hand1, List<Card> hand2) {
        List<Integer> pairs1 = getTwoPairRanks(hand1);
        List<Integer> pairs2 = getTwoPairRanks(hand2);

        if (pairs1.get(0) > pairs2.get(0)) {
            return 1;
        } else if (pairs1.get(0) < pairs2.get(0)) {
            return -1;
        } else if (pairs1.get(1) > pairs2.get(1)) {
            return 1;
        } else if (pairs1.get(1) < pairs2.get(1)) {
            return -1;
        } else {
            return compareKicker(hand1, hand2);
        }
    }

    /**
     * Adds each rank seen exactly twice, once only, e.g. 4 4 9 K K gives [13, 4] after the
     * descending sort. compareTwoPair reads indexes 0 and 1, so the hand must hold two pairs.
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

    /**
     * The pair ranks decide first, then the sorted hands card by card from the top; e.g. 5 5 A 3 2
     * loses to 5 5 A 4 2 at 3 against 4.
     */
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
     * Returns the rank of the first card, in list order, whose rank appears on exactly two cards,
     * or -1 when no card does.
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

    /**
     * Compares all five sorted cards through compareHighCard, not only the unpaired ones; it is
     * called only after the made ranks have tied.
     */
    private static int compareKicker(List<Card> hand1, List<Card> hand2) {
        return compareHighCard(hand1, hand2);
    }
}
