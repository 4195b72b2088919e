/*
 * Scores blackjack-style hands held as rank strings ("A", "J", "Q", "K" or a number), sorts them
 * into bust, blackjack, five-card or normal types, and compares two hands. calculatePoints is the
 * base: getHandType classifies from its result, and the type checks and getMulti read that type.
 * compare ranks types through typeMap before comparing within a type. The straight, three-sevens
 * and all-same checks read the same rank strings on their own.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class TwentyOneUtils {

    public static final String BLOW_UP = "BLOW_UP";
    public static final String BLACK_JACK = "BLACK_JACK";
    public static final String FIVE_CARD_CHARLIE = "FIVE_CARD_CHARLIE";
    public static final String NORMAL = "NORMAL";

    /**
     * Rank of each type for compare: bust 0, normal 1, five-card 2, blackjack 3, so the larger
     * number wins.
     */
    public static Map<String, Integer> typeMap = new HashMap<String, Integer>() {{
        put(BLOW_UP, 0);
        put(BLACK_JACK, 3);
        put(FIVE_CARD_CHARLIE, 2);
        put(NORMAL, 1);
    }};

    /**
     * Multiplier per type as decimal text, with bust as -1; getMulti returns these strings.
     */
    public static Map<String, String> multiMap = new HashMap<String, String>() {{
        put(BLOW_UP, "-1");
        put(BLACK_JACK, "2");
        put(FIVE_CARD_CHARLIE, "1.5");
        put(NORMAL, "1");
    }};

    /**
     * Adds 10 for each face card and the face value for numbers; any other text makes parseInt
     * throw NumberFormatException. Aces are held back and valued after the rest of the hand is
     * summed, and an empty hand scores 0.
     */
    public static int calculatePoints(List<String> hand) {
        int totalPoints = 0;
        int aceCount = 0;

        for (String card : hand) {
            if (card.equals("J") || card.equals("Q") || card.equals("K")) {
                totalPoints += 10; // J, Q, K are worth 10 points each
            } else if (card.equals("A")) {
                aceCount++; // Count the number of Aces
            } else {
                totalPoints += Integer.parseInt(card); // For number cards, add their value
            }
        }

        // Builds every total the aces can make, each ace counting 1 or 11: two aces give {2, 12,
        // 22}, with equal totals collapsed by the set.
        if (aceCount > 0) {
            Set<Integer> allPoints = new HashSet<>();
            for (int i = 0; i < aceCount; i++) {
                if (allPoints.isEmpty()) {
                    // init
                    allPoints.add(1);
                    allPoints.add(11);
                } else {
                    List<Integer> exists = Lists.newArrayList(allPoints);
                    allPoints.clear();
                    for (Integer value : exists) {
                        allPoints.add(value + 1);
                        allPoints.add(value + 11);
                    }
                }
            }

            // Starts from the smallest ace total and moves up while the hand stays at or below 21,
            // keeping the largest total that fits, or the smallest when none fits. For "A", "A",
            // "9" the base is 9 and the ace totals are {2, 12, 22}: 12 fits at 21 and 22 does not,
            // so the hand scores 21.
            List<Integer> orderedValue = allPoints.stream().sorted(Comparator.comparing(Integer::intValue)).collect(Collectors.toList());
            int properPoint = orderedValue.get(0);
            for (int i = 1; i < orderedValue.size(); i++) {
                Integer currentPoint = orderedValue.get(i);
                if (totalPoints + currentPoint > 21) {
                    break;
                }
                properPoint = currentPoint;
            }
            totalPoints += properPoint;
            return totalPoints;
        } else {
            return totalPoints;

        }
    }

    public static void main(String[] args) {
        System.out.println(isShunZi(Lists.newArrayList("A", "10", "J", "Q", "K")));
    }

    /**
     * True for three or more distinct ranks in an unbroken run, tried with the ace high and then
     * low. "A", "10", "J", "Q", "K" passes with the ace as 14, while a run that wraps past the
     * ace, such as Q, K, A, 2, fails both ways.
     */
    public static boolean isShunZi(List<String> hands) {
        if (CollectionUtils.isEmpty(hands) || hands.size() <= 2) {
            return false;
        }

        if (isShunZi(hands, true) || isShunZi(hands, false)) {
            return true;
        } else {
            return false;
        }
    }
    private static boolean isShunZi(List<String> hands, boolean part) {
        Set<Integer> set = new HashSet<>();

        for (String hand : hands) {
            if ("A".equals(hand)) {
                // ace counts as 14 or as 1
                set.add(part ? 14 : 1);
            } else if ("J".equals(hand)) {
                set.add(11);
            } else if ("Q".equals(hand)) {
                set.add(12);
            } else if ("K".equals(hand)) {
                set.add(13);
            } else {
                set.add(Integer.parseInt(hand));
            }
        }

        // A repeated rank shrinks the set below the hand size, so any pair rules out a straight.
        if (set.size() < hands.size()) {
            return false;
        }

        List<Integer> collect = set.stream().sorted(Comparator.comparing(Integer::intValue)).collect(Collectors.toList());
        Integer pre = collect.get(0);
        for (int i = 1; i < collect.size(); i++) {
            Integer current = collect.get(i);
            if (pre + 1 != current) {
                return false;
            }
            pre = current;
        }
        return true;
    }

    public static boolean isThreeSeven(List<String> hand) {
        if (CollectionUtils.isEmpty(hand) || hand.size() != 3) {
            return false;
        }

        return Collections.frequency(hand, "7") == 3;
    }

    /**
     * A one-card hand counts as all the same; an empty or null hand does not.
     */
    public static boolean isAllHandSame(List<String> hand) {
        if (CollectionUtils.isEmpty(hand)) {
            return false;
        }
        return Collections.frequency(hand, hand.get(0)) == hand.size();
    }

    public static int getHandSize(List<String> hand) {
        if (CollectionUtils.isEmpty(hand)) {
           return 0;
        }
        return hand.size();
    }

    /**
     * Two cards can total at most 21, so hands of two or fewer are ruled out before scoring.
     */
    public static boolean isBlowUp(List<String> hand) {
        if (CollectionUtils.isEmpty(hand) || hand.size() <= 2) {
            return false;
        }
        return BLOW_UP.equals(getHandType(hand));
    }

    public static boolean isAce(String poker) {
        return "A".equals(poker);
    }

    public static boolean isBlackJack(List<String> hand) {
        if (CollectionUtils.isEmpty(hand) || hand.size() != 2) {
            return false;
        }
        return BLACK_JACK.equals(getHandType(hand));
    }

    /**
     * True for five or more cards that are not bust, since getHandType tests bust first.
     */
    public static boolean isFiveCard(List<String> hand) {
        if (CollectionUtils.isEmpty(hand) || hand.size() < 5) {
            return false;
        }
        return FIVE_CARD_CHARLIE.equals(getHandType(hand));
    }

    public static boolean isMoreThanFiveCard(List<String> hand) {
        return hand.size() > 5;
    }

    public static String getMulti(List<String> hand) {
        return multiMap.get(getHandType(hand));
    }

    /**
     * The order of tests matters: bust comes first, so a five-card hand above 21 is BLOW_UP, and
     * only a two-card 21 is BLACK_JACK.
     */
    public static String getHandType(List<String> hand) {
        int points = calculatePoints(hand);
        if (points > 21) {
            return BLOW_UP;
        } else if (hand.size() == 2  && points == 21) {
            return BLACK_JACK;
        } else if (hand.size() >= 5) {
            return FIVE_CARD_CHARLIE;
        } else {
            return NORMAL;
        }
    }

    /**
     * Positive when handOne ranks higher, negative when handTwo does, zero for a tie. Different
     * types give the gap between typeMap ranks, so blackjack against normal gives 2.
     */
    public static int compare(List<String> handOne, List<String> handTwo) {
        String handTypeOne = getHandType(handOne);
        String handTypeTwo = getHandType(handTwo);
        Integer typeOneIndex = typeMap.get(handTypeOne);
        Integer typeTwoIndex = typeMap.get(handTypeTwo);

        if (!Objects.equals(typeOneIndex, typeTwoIndex)) {
            return typeOneIndex - typeTwoIndex;
        } else {
            // Types are equal here, so a five-card first hand means both are five-card, and the
            // hand with more cards wins. Two normal hands compare points, and two busts or two
            // blackjacks tie.
            if (isFiveCard(handOne)) {
                return handOne.size() - handTwo.size();
            } else if (NORMAL.equals(handTypeOne)) {
                return calculatePoints(handOne) - calculatePoints(handTwo);
            } else {
                return 0;
            }
        }
    }
}
