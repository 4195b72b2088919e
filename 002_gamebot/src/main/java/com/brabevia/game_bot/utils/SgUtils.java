/*
 * Ranks and names three-card hands in which J, Q and K are court cards worth 0 points, and a
 * hand's points are its total modulo 10. A hand of three court cards beats any points hand. When
 * both hands are all court cards, or two points hands tie, compareHand decides by sorting both
 * hands and comparing them card by card from the highest down, by value first and suit second.
 * calculateSanGongType returns the result as a string key, which toDisplayName turns into display
 * text.
 */
package com.brabevia.game_bot.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SgUtils {
    /**
     * The keys match calculateSanGongType's output, so each result it returns has a display entry.
     * Any other key gets null.
     */
    private static final Map<String, String> numberMap = new HashMap<>();

    static {
        numberMap.put("0点", "零点");
        numberMap.put("1点", "一点");
        numberMap.put("2点", "二点");
        numberMap.put("3点", "三点");
        numberMap.put("4点", "四点");
        numberMap.put("5点", "五点");
        numberMap.put("6点", "六点");
        numberMap.put("7点", "七点");
        numberMap.put("8点", "八点");
        numberMap.put("9点", "九点");

        numberMap.put("三公", "\uD83E\uDD21三公");
    }

    /**
     * Suit order for breaking ties, from 4 down to 1: BLACK, HT, MH, FP.
     */
    private static int getSuitRank(String suit) {
        switch (suit) {
            case PokerGenerator.HT:
                return 3;
            case PokerGenerator.BLACK:
                return 4;
            case PokerGenerator.MH:
                return 2;
            case PokerGenerator.FP:
                return 1;
            default:
                throw new IllegalArgumentException("无效的花色: " + suit);
        }
    }

    /**
     * Any other value goes through Integer.parseInt, so "10" ranks 10 and an unknown string throws
     * NumberFormatException.
     */
    private static int getCardValueRank(String value) {
        switch (value) {
            case "A":
                return 1;
            case "J":
                return 11;
            case "Q":
                return 12;
            case "K":
                return 13;
            default:
                return Integer.parseInt(value);
        }
    }

    /**
     * Checks every card rather than the count, so an empty hand also passes.
     */
    private static boolean isSanGong(List<Card> hand) {
        for (Card card : hand) {
            if (!(card.getValue().equals("J") || card.getValue().equals("Q") || card.getValue().equals("K"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts the caller's list in place, highest value first, with suit breaking ties.
     */
    private static void sortHand(List<Card> hand) {
        hand.sort((c1, c2) -> {
            int valueComparison = Integer.compare(getCardValueRank(c2.getValue()), getCardValueRank(c1.getValue()));
            if (valueComparison != 0) {
                return valueComparison;
            } else {
                return Integer.compare(getSuitRank(c2.getSuit()), getSuitRank(c1.getSuit()));
            }
        });
    }

    /**
     * Reorders both hands as a side effect and reads the first three cards of each, so each hand
     * needs at least three. Example: if the hands are led by a BLACK K and an HT K, they differ at
     * the first card by suit, 4 against 3, so the result is positive.
     */
    private static int compareHand(List<Card> hand1, List<Card> hand2) {
        sortHand(hand1);
        sortHand(hand2);

        for (int i = 0; i < 3; i++) {
            int valueComparison = Integer.compare(getCardValueRank(hand1.get(i).getValue()), getCardValueRank(hand2.get(i).getValue()));
            if (valueComparison != 0) {
                return valueComparison;
            }

            int suitComparison = Integer.compare(getSuitRank(hand1.get(i).getSuit()), getSuitRank(hand2.get(i).getSuit()));
            if (suitComparison != 0) {
                return suitComparison;
            }
        }
        return 0; // 手牌完全相同
    }

    public static int compareHands(List<Card> hand1, List<Card> hand2) {
        boolean hand1IsSanGong = isSanGong(hand1);
        boolean hand2IsSanGong = isSanGong(hand2);

        if (hand1IsSanGong && hand2IsSanGong) {
            int comparisonResult = compareHand(hand1, hand2);
            if (comparisonResult > 0) return 1;
            if (comparisonResult < 0) return -1;
            return 0;
        }

        if (hand1IsSanGong) return 1;
        if (hand2IsSanGong) return -1;


        // Neither hand is all court cards at this point, so higher points win outright; for
        // example, 8 beats 5.
        int hand1Points = calculatePoints(hand1);
        int hand2Points = calculatePoints(hand2);

        if (hand1Points > hand2Points) return 1;
        if (hand1Points < hand2Points) return -1;

        // Equal points go to the card-by-card tie-break, by value and then by suit.
        return compareHand(hand1, hand2);
    }

    /**
     * Example: 7, 8, K totals 15 and scores 5.
     */
    private static int calculatePoints(List<Card> hand) {
        int totalPoints = 0;
        for (Card card : hand) {
            totalPoints += getCardPoint(card.getValue());
        }
        return totalPoints % 10;
    }

    private static int getCardPoint(String value) {
        switch (value) {
            case "J":
            case "Q":
            case "K":
                return 0;
            case "A":
                return 1;
            default:
                return Integer.parseInt(value);
        }
    }

    /**
     * Counts court cards separately from points, so only three court cards give "三公"; two court
     * cards and a 3 give "3点". Unknown values throw IllegalArgumentException.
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

        if (gongCount == 3) {
            return "三公";
        }

        // Example: 9, 8, A totals 18 and reports "8点".
        int finalPoints = points % 10;
        return finalPoints + "点";
    }

    public static String toDisplayName(String cardType) {
        return numberMap.get(cardType);
    }
}
