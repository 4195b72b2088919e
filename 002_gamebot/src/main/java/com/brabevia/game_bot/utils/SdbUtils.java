/*
 * Scores and ranks hands of a half-point card game. Number cards count their face value, A counts
 * 1, and J, Q, K or Joker count 0.5, all summed exactly in BigDecimal. A score above 10.5 busts,
 * and a hand of five or more cards that stays within 10.5 is the special type "五小". withdrawDeck
 * uses shouldDrawCard to take cards off the front of a pool for an automatic hand. compare settles
 * host against player, and toType with scoreToChinese produces the spoken result.
 */
package com.brabevia.game_bot.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SdbUtils {
    /**
     * Holds 1 to 10 and the whole tens, so scoreToChinese can build 11 to 99 from a tens entry
     * plus a ones entry.
     */
    private static final Map<Integer, String> numberMap = new HashMap<>();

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
     * Throws IllegalArgumentException on any unknown card string, so hands must use unsuited
     * values. Example: 3, K, 7 gives 3 + 0.5 + 7 = 10.5.
     */
    public static BigDecimal calculateScore(List<String> cards) {
        // 计算手牌的点数
        BigDecimal score = BigDecimal.ZERO;
        for (String card : cards) {
            switch (card) {
                case "A":
                    score = score.add(BigDecimal.ONE);
                    break;
                case "J":
                case "Q":
                case "K":
                case "Joker":
                    score = score.add(new BigDecimal("0.5"));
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
                    score = score.add(new BigDecimal(card));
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
     * Example: A, 2, 3, 4, J totals 10.5 with five cards, so it qualifies.
     */
    public static boolean isFiveSmall(List<String> cards) {
        return !isHigherThanTenHalf(cards) && cards.size() >= 5;
    }

    public static String toType(List<String> cards) {
        if (isFiveSmall(cards)) {
            return "五小";
        }

        return scoreToChinese(calculateScore(cards));
    }

    /**
     * Example: 7.5 keeps the integer part 7 and a remainder of 0.5, giving "七点半". For 21, the
     * value splits into tens 20 and ones 1, giving "二十一点".
     */
    public static String scoreToChinese(BigDecimal score) {
        BigDecimal half = new BigDecimal("0.5");
        // A lone half point has its own name and skips the integer-part formatting.
        if (score.equals(half)) {
            return "半点";
        }

        BigDecimal intPart = score.setScale(0, BigDecimal.ROUND_DOWN); // 取整数部分
        boolean hasHalf = score.remainder(BigDecimal.ONE).compareTo(half) == 0; // 检查是否包含.5

        int intScore = intPart.intValue();
        StringBuilder chineseScore = new StringBuilder();

        if (intScore <= 10) { // 处理一到十的点数
            chineseScore.append(numberMap.get(intScore));
        } else { // 处理十以上的点数
            int tens = intScore / 10 * 10;
            int ones = intScore % 10;
            chineseScore.append(numberMap.get(tens));
            if (ones > 0) {
                chineseScore.append(numberMap.get(ones));
            }
        }

        chineseScore.append("点"); // 加上"点"字

        if (hasHalf) { // 如果包含.5，加上"半"字
            chineseScore.append("半");
        }

        return chineseScore.toString();
    }

    // 判断是否摸牌
    public static boolean shouldDrawCard(List<String> cards, BigDecimal score) {
        int cardCount = cards.size();

        // A five-card hand stops drawing at any score.
        if (cardCount == 5) {
            return false;
        }

        // With four cards, the hand keeps drawing only while its score is under 9.
        if (cardCount == 4) {
            return score.compareTo(new BigDecimal("9")) < 0;
        }

        if (cardCount < 4 && score.compareTo(new BigDecimal("7.5")) >= 0) {
            return false;
        }

        // Only two kinds of hand get this far: hands of fewer than four cards scoring below 7.5,
        // and hands of more than five cards. Only the second kind can be stopped here.
        if (score.compareTo(new BigDecimal("10.5")) > 0) {
            return false;
        }

        return true;
    }

    // 摸牌流程，摸到的牌加入手牌并从牌堆移除
    public static void withdrawDeck(List<String> handCards, List<String> pokerPool) {
        Iterator<String> iterator = pokerPool.iterator();

        while (iterator.hasNext()) {
            BigDecimal score = calculateScore(handCards);
            if (!shouldDrawCard(handCards, score)) {
                break;
            }

            String newCard = iterator.next();

            handCards.add(newCard);
            iterator.remove();
        }
    }

    /**
     * A positive result means the host wins. The checks run in a fixed order, so a host five-small
     * beats even a player five-small, and a busted player loses even when the host also busts.
     */
    public static int compare(List<String> hostCards, List<String> playersCards) {
        if (isFiveSmall(hostCards)) {
            return 1;
        }

        if (isHigherThanTenHalf(playersCards)) {
            return 1;
        }

        if (isHigherThanTenHalf(hostCards)) {
            return -1;
        }

        if (isFiveSmall(playersCards)) {
            return -1;
        }

        BigDecimal hostPoint = calculateScore(hostCards);
        BigDecimal playerPoint = calculateScore(playersCards);

        int i = hostPoint.compareTo(playerPoint);
        // Equal scores fall back to card count. For example, a host with 9.5 in three cards
        // against a player with 9.5 in two cards returns 1, and equal counts return 0.
        if (i == 0) {
            return hostCards.size() - playersCards.size();
        }

        return i > 0 ? 1 : -1;
    }
}
