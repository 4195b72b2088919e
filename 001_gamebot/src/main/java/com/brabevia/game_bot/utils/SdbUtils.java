/*
 * Scores and compares hands of bare rank strings in a card game where a hand over 10.5 is bust. A
 * counts 1, 2 to 10 count their face value, and J, Q, K and Joker count half a point each. Five or
 * more cards totalling at most 10.5 form the "五小" type, which toMulti maps to multiplier 3. Scores
 * are named in Chinese words or through localized messages, and withdrawDeck draws automatically
 * using shouldDrawCard. calculateScore underlies every other check, so its card set limits what
 * all the methods accept.
 */
package com.brabevia.game_bot.utils;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SdbUtils {

    /**
     * Holds 1 to 10 and the tens 20 to 90; scoreToChinese builds other numbers by joining a tens
     * word and a ones word.
     */
    private static final Map<Integer, String> numberMap = new HashMap<>();

    /**
     * Maps a hand type from toType to its multiplier; every other type falls back to "1" in
     * toMulti.
     */
    private static Map<String, String> multipMap = new HashMap<String, String>() {{
        put("五小", "3");
    }};

    static {
        numberMap.put(1, "一");
        numberMap.put(2, "二");
        numberMap.put(3, "三");
        numberMap.put(4, "四");
        numberMap.put(5, "五");
        numberMap.put(6, "六");
        numberMap.put(7, "七");
        numberMap.put(8, "八");
        numberMap.put(9, "九");
        numberMap.put(10, "十");
        numberMap.put(20, "二十");
        numberMap.put(30, "三十");
        numberMap.put(40, "四十");
        numberMap.put(50, "五十");
        numberMap.put(60, "六十");
        numberMap.put(70, "七十");
        numberMap.put(80, "八十");
        numberMap.put(90, "九十");
    }


    /**
     * Only bare ranks and "Joker" are accepted; suited strings such as those from
     * generate52Pokers, or "王Joker", hit the default branch and throw. Example: A, 5, K gives 1 +
     * 5 + 0.5 = 6.5.
     */
    public static BigDecimal calculateScore(List<String> cards) {
        BigDecimal score = BigDecimal.ZERO;

        for (String card : cards) {
            switch (card) {
                case "2":
                case "3":
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                case "9":
                case "10":
                    score = score.add(new BigDecimal(card));
                    break;
                case "A":
                    score = score.add(BigDecimal.ONE);
                    break;
                case "J":
                case "Q":
                case "K":
                case "Joker":
                    score = score.add(new BigDecimal("0.5"));
                    break;
                default:
                    throw new IllegalArgumentException("Invalid card: " + card);
            }
        }

        return score;
    }


    public static boolean isHigherThanTenHalf(List<String> cards) {
        BigDecimal decimal = calculateScore(cards);
        return decimal.compareTo(new BigDecimal("10.5")) > 0;
    }

    /**
     * Example: A, 2, 3, J, Q totals 6.5 with five cards, so it is five small; six or more cards at
     * or under 10.5 also count.
     */
    public static boolean isFiveSmall(List<String> cards) {
        return !isHigherThanTenHalf(cards) && cards.size() >= 5;
    }

    public static String toType(List<String> cards) {
        if (isFiveSmall(cards)) {
            return "五小";
        }
        return scoreToChinese(calculateScore(cards), false);
    }

    public static String scoreToLan(List<String> cards, Locale locale) {
        if (isFiveSmall(cards)) {
            return I18nUtils.getMessage(LanCode.FIVE_SMALL, locale);
        }
        if (LocaleUtil.isChinese(locale)) {
            return scoreToChinese(calculateScore(cards), LocaleUtil.isTradChinese(locale));
        }
        // Other locales get the numeric score, such as 7.5, put into the localized POINT_OF
        // message by String.format.
        return String.format(I18nUtils.getMessage(LanCode.POINT_OF, locale), calculateScore(cards));
    }

    public static String toMulti(List<String> cards) {
        return multipMap.getOrDefault(toType(cards), "1");
    }

    public static String scoreToChinese(BigDecimal score, boolean trad) {
        BigDecimal half = new BigDecimal("0.5");

        // BigDecimal.equals also compares scale. A lone half point from calculateScore comes from
        // ZERO.add(0.5), which has scale 1 like this constant, so it matches.
        if (score.equals(half)) {
            return trad ? "半點" : "半点";
        }

        BigDecimal intPart = score.setScale(0, RoundingMode.DOWN);
        // Scores built by calculateScore are whole or half points, so the fractional part is
        // either 0 or 0.5.
        boolean hasHalf = score.remainder(BigDecimal.ONE).compareTo(half) == 0;
        int intScore = intPart.intValue();
        StringBuilder chineseScore = new StringBuilder();

        if (intScore <= 10) {
            chineseScore.append(numberMap.get(intScore));
        } else if (intScore > 10) {
            // Example: 21 splits into 20 and 1 and reads "二十一点", and 13 gives 10 and 3, "十三点". 7.5
            // takes the branch above and gives "七点半".
            int tens = (intScore / 10) * 10;
            int ones = intScore % 10;
            chineseScore.append(numberMap.get(tens));
            if (ones > 0) {
                chineseScore.append(numberMap.get(ones));
            }
        }

        chineseScore.append(trad ? "點" : "点");

        if (hasHalf) {
            chineseScore.append("半");
        }

        return chineseScore.toString();
    }

    /**
     * The rules are checked in order. 5 cards always stop. 4 cards draw only under 9. Fewer than
     * 4 cards stop at 7.5 or more.
     */
    public static boolean shouldDrawCard(List<String> cards, BigDecimal score) {
        int cardCount = cards.size();

        // Example: 3 cards at 7 draw, and 4 cards at 9 stop. Hands of six or more cards reach only
        // the 10.5 check.
        if (cardCount == 5) {
            return false;
        } else if (cardCount == 4) {
            return score.compareTo(new BigDecimal("9")) < 0;
        } else if (cardCount < 4 && score.compareTo(new BigDecimal("7.5")) >= 0) {
            return false; // 补到7.5或以上不抽
        } else if (score.compareTo(new BigDecimal("10.5")) > 0) {
            return false; // 超过10.5不抽
        } else {
            return true; // 默认继续抽牌
        }
    }

    /**
     * Draws from the front of pokerPool while shouldDrawCard allows it and cards remain, moving
     * each card from pokerPool into handCards. Both lists are changed in place, so they must
     * support add and iterator removal. The return value holds only the newly drawn cards.
     */
    public static List<String> withdrawDeck(List<String> handCards, List<String> pokerPool) {
        Iterator<String> iterator = pokerPool.iterator();
        List<String> newCards = new ArrayList<>();
        while (iterator.hasNext()) {
            // Recomputed on each pass because the previous draw changed the hand.
            BigDecimal score = calculateScore(handCards);
            if (!shouldDrawCard(handCards, score)) {
                break;
            }
            String newCard = iterator.next();
            handCards.add(newCard);
            iterator.remove(); // 模拟补牌
            newCards.add(newCard);
        }
        return newCards;
    }

    /**
     * Returns a positive value when the host wins, a negative value when the player wins and 0 for
     * a full tie. The order of checks decides clashes: the host's five small beats even the
     * player's five small. When both hands are bust, the player's bust is checked first, so the
     * host wins.
     */
    public static int compare(List<String> hostCards, List<String> playersCards) {
        if (isFiveSmall(hostCards)) {
            return 1; // 庄家
        }
        if (isHigherThanTenHalf(playersCards)) {
            return 1; // 庄家
        }
        if (isHigherThanTenHalf(hostCards)) {
            return -1; // 玩家
        }
        if (isFiveSmall(playersCards)) {
            return -1; // 玩家
        }
        BigDecimal hostPoint = calculateScore(hostCards);
        BigDecimal playerPoint = calculateScore(playersCards);
        int i = hostPoint.compareTo(playerPoint);
        if (i == 0) {
            // On equal points the hand with more cards wins: the host with 3 cards at 9 against
            // the player with 2 cards at 9 returns 1, and equal card counts return 0.
            return hostCards.size() - playersCards.size();
        }
        return i > 0 ? 1 : -1;
    }

}
