/*
 * Scores twenty-one hands of unsuited values and classifies them as bust, blackjack, five-card
 * charlie or normal. getHandType drives the is-checks, the multiplier lookup and compare, so all
 * of them share its order of precedence.
 */
package com.brabevia.game_bot.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TwentyOneUtils {

    public static final String BLOW_UP = "BLOW_UP";
    public static final String BLACK_JACK = "BLACK_JACK";
    public static final String FIVE_CARD_CHARLIE = "FIVE_CARD_CHARLIE";
    public static final String NORMAL = "NORMAL";

    /**
     * Ranks used by compare: blackjack 3 beats five-card charlie 2, which beats normal 1, which
     * beats bust 0.
     */
    public static Map<String, Integer> typeMap = new HashMap<String, Integer>() {{
        put(BLOW_UP, 0);
        put(BLACK_JACK,3);
        put(FIVE_CARD_CHARLIE,2);
        put(NORMAL,1);
    }};

    /**
     * Multipliers are kept as decimal strings, with bust as -1.
     */
    public static Map<String, String> multiMap = new HashMap<String, String>() {{
        put(BLOW_UP, "-1");
        put(BLACK_JACK,"2");
        put(FIVE_CARD_CHARLIE,"1.5");
        put(NORMAL,"1");
    }};

    /**
     * Accepts only A, J, Q, K or digit strings. Anything else, such as "Joker", makes
     * Integer.parseInt throw.
     */
    public static int calculatePoints(List<String> hand) {
        int totalPoints = 0;
        int aceCount = 0;

        for (String card : hand) {
            if (card.equals("J") || card.equals("Q") || card.equals("K")) {
                totalPoints += 10;
            } else if (card.equals("A")) {
                aceCount++;
            } else {
                totalPoints += Integer.parseInt(card);
            }
        }

        // Handle Aces; the remaining aces count at least 1 each
        for (int i = 0; i < aceCount; i++) {
            // Reserves 1 point for each ace still to come. Example: A, A, 9 starts at 9. The first
            // ace fits, since 9 + 11 + 1 is 21, making 20. The second ace can't take 11, so the
            // hand ends at 21.
            if (totalPoints + 11 + (aceCount - i - 1) <= 21) {
                totalPoints += 11;
            } else {
                totalPoints += 1;
            }
        }

        return totalPoints;
    }

    public static boolean isBlowUp(List<String> hand) {
        return BLOW_UP.equals(getHandType(hand));
    }

    public static boolean isAce(String poker) {
        return "A".equals(poker);
    }

    public static boolean isBlackJack(List<String> hand) {
        return BLACK_JACK.equals(getHandType(hand));
    }

    public static boolean isFiveCard(List<String> hand) {
        return FIVE_CARD_CHARLIE.equals(getHandType(hand));
    }

    public static String getMulti(List<String> hand) {
        return multiMap.get(getHandType(hand));
    }

    /**
     * Bust is checked first, and a two-card 21 wins before the five-card rule. A five-card hand
     * counts as charlie only at 21 or under, and hands of six or more cards stay normal.
     */
    public static String getHandType(List<String> hand) {
        int points = calculatePoints(hand);

        if (points > 21) {
            return BLOW_UP;
        } else if (hand.size() == 2 && points == 21) {
            return BLACK_JACK;
        } else if (hand.size() == 5) {
            return FIVE_CARD_CHARLIE;
        } else {
            return NORMAL;
        }
    }

    public static int compare(List<String> handOne, List<String> handTwo) {
        String handTypeOne = getHandType(handOne);
        String handTypeTwo = getHandType(handTwo);

        Integer typeOneIndex = typeMap.get(handTypeOne);
        Integer typeTwoIndex = typeMap.get(handTypeTwo);

        // Different types return the difference of their ranks; for example, blackjack against
        // normal gives 2.
        if (!Objects.equals(typeOneIndex, typeTwoIndex)) {
            return typeOneIndex - typeTwoIndex;
        }

        if (NORMAL.equals(handTypeOne)) {
            return calculatePoints(handOne) - calculatePoints(handTwo);
        }

        // Equal types other than normal tie, so two busts or two charlies return 0 whatever their
        // points.
        return 0;
    }

}
