/*
 * Defines the betting options of a three-dice game, each with an id, a payout multiplier and a
 * label, and decides which options a roll wins. determineResult turns three dice into the list of
 * winning option ids. getMulti gives the multiplier for a winning bet: fixed for most options,
 * counted from the dice for the single-number options. diceMap indexes options by id for lookups
 * such as DiceBetEntity.winBet, and getDiceVOMap copies them into view objects under the same
 * keys.
 */
package com.brabevia.game_bot.service.entity;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.controller.entity.DiceChooseVO;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
public enum DiceChooseEntity {
    /**
     * Sum options cover totals 4 to 17, and their multipliers mirror each other around 10 and 11:
     * total 4 pays 61, while totals 10 and 11 pay 7.
     */
    FOUR(1L, "61", "4", false),
    FIVE(2L, "31", "5", false),
    SIX(3L, "19", "6", false),
    SEVEN(4L, "13", "7", false),
    EIGHT(5L, "9", "8", false),
    NINE(6L, "8", "9", false),
    TEN(7L, "7", "10", false),
    ELEVEN(8L, "7", "11", false),
    TWELVE(9L, "8", "12", false),
    THIRTEEN(10L, "9", "13", false),
    FOURTEEN(11L, "13", "14", false),
    FIFTEEN(12L, "19", "15", false),
    SIXTEEN(13L, "31", "16", false),
    SEVENTEEN(14L, "61", "17", false),

    BIG(15L, "2", "大", false),

    SMALL(16L, "2", "小", false),

    ODD(17L, "2", "单", false),

    EVEN(18L, "2", "双", false),

    ANY_THREE(19L, "31", "任意三", false),

    ONE_AND_ONE(20L, "6", "1-1", false),

    ONE_AND_TWO(21L, "6", "1-2", false),

    ONE_AND_THREE(22L, "6", "1-3", false),

    ONE_AND_FOUR(23L, "6", "1-4", false),

    ONE_AND_FIVE(24L, "6", "1-5", false),

    ONE_AND_SIX(25L, "6", "1-6", false),

    TWO_AND_TWO(26L, "6", "2-2", false),

    TWO_AND_THREE(27L, "6", "2-3", false),

    TWO_AND_FOUR(28L, "6", "2-4", false),

    TWO_AND_FIVE(29L, "6", "2-5", false),

    TWO_AND_SIX(30L, "6", "2-6", false),

    THREE_AND_THREE(31L, "6", "3-3", false),

    THREE_AND_FOUR(32L, "6", "3-4", false),

    THREE_AND_FIVE(33L, "6", "3-5", false),

    THREE_AND_SIX(34L, "6", "3-6", false),

    FOUR_AND_FOUR(35L, "6", "4-4", false),

    FOUR_AND_FIVE(36L, "6", "4-5", false),

    FOUR_AND_SIX(37L, "6", "4-6", false),

    FIVE_AND_FIVE(38L, "6", "5-5", false),

    FIVE_AND_SIX(39L, "6", "5-6", false),

    SIX_AND_SIX(40L, "6", "6-6", false),

    ONE_ONE_ONE(41L, "181", "1-1-1", false),

    TWO_TWO_TWO(42L, "181", "2-2-2", false),

    THREE_THREE_THREE(43L, "181", "3-3-3", false),

    FOUR_FOUR_FOUR(44L, "181", "4-4-4", false),

    FIVE_FIVE_FIVE(45L, "181", "5-5-5", false),

    SIX_SIX_SIX(46L, "181", "6-6-6", false),

    /**
     * For these dynamic options multi only holds the label text "2-4"; the real multiplier comes
     * from getMulti when the bet is settled.
     */
    CONTAIN_ONE(47L, "2-4", "单骰号1", true),

    CONTAIN_TWO(48L, "2-4", "单骰号2", true),

    CONTAIN_THREE(49L, "2-4", "单骰号3", true),

    CONTAIN_FOUR(50L, "2-4", "单骰号4", true),

    CONTAIN_FIVE(51L, "2-4", "单骰号5", true),

    CONTAIN_SIX(52L, "2-4", "单骰号6", true);


    /**
     * Ids run from 1 to 52 with no repeats, and they serve as keys in diceMap and as the entries
     * returned by determineResult.
     */
    private Long id;
    private String multi;
    private String display;

    private boolean isDynamic;

    /**
     * Enum static fields are initialised after the constants, so values() is already complete
     * here; looking up an unknown id returns null.
     */
    private static Map<Long, DiceChooseEntity> diceMap = new HashMap<Long, DiceChooseEntity>() {
        {
            for (DiceChooseEntity value : DiceChooseEntity.values()) {
                put(value.getId(), value);
            }
        }
    };


    /**
     * Maps a dice total to its sum option for determineResult, which skips the sum step when the
     * lookup finds nothing.
     */
    private static Map<Integer, DiceChooseEntity> numMap = new HashMap<Integer, DiceChooseEntity>() {
        {
            put(4, FOUR);
            put(5, FIVE);
            put(6, SIX);
            put(7, SEVEN);
            put(8, EIGHT);
            put(9, NINE);
            put(10, TEN);
            put(11, ELEVEN);
            put(12, TWELVE);
            put(13, THIRTEEN);
            put(14, FOURTEEN);
            put(15, FIFTEEN);
            put(16, SIXTEEN);
            put(17, SEVENTEEN);
        }
    };

    /**
     * Non-dynamic options return multi whatever the dice show. For a CONTAIN option the result is
     * one plus the number of dice showing that number. For example, CONTAIN_THREE with dice 3,3,5
     * counts 2 and returns "3". If no die shows the number, the count is 0 and the result is "1".
     */
    public String getMulti(int one, int two, int three) {
        if (!isDynamic) {
            return multi;
        }
        List<Integer> sets = Lists.newArrayList(one, two, three);
        int frequency = 1;
        if (this == CONTAIN_ONE) {
            frequency = Collections.frequency(sets, 1);
        } else if (this == CONTAIN_TWO) {
            frequency = Collections.frequency(sets, 2);
        } else if (this == CONTAIN_THREE) {
            frequency = Collections.frequency(sets, 3);
        } else if (this == CONTAIN_FOUR) {
            frequency = Collections.frequency(sets, 4);
        } else if (this == CONTAIN_FIVE) {
            frequency = Collections.frequency(sets, 5);
        } else if (this == CONTAIN_SIX) {
            frequency = Collections.frequency(sets, 6);
        }
        // Addition happens before concatenation because evaluation runs left to right, so a count
        // of 2 gives "3", not "21".
        return frequency + 1 + "";
    }

    private DiceChooseEntity(Long id, String multi, String display, boolean isDynamic) {
        this.id = id;
        this.multi = multi;
        this.display = display;
        this.isDynamic = isDynamic;
    }

    /**
     * Copies id, multi and display but not isDynamic, so the CONTAIN options show "2-4" as their
     * multiplier.
     */
    private DiceChooseVO convert() {
        DiceChooseVO diceChooseVO = new DiceChooseVO();
        diceChooseVO.setId(id);
        diceChooseVO.setMulti(multi);
        diceChooseVO.setDisplay(display);
        return diceChooseVO;
    }

    /**
     * Builds a new map and new view objects on every call; diceMap itself is only read.
     */
    public static Map<Long, DiceChooseVO> getDiceVOMap() {
        Map<Long, DiceChooseVO> map = new HashMap<>();
        for (Map.Entry<Long,DiceChooseEntity> entry: diceMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue().convert());
        }
        return map;
    }

    /**
     * Returns ids in a fixed order: sum option, parity, big or small, pair options, single-number
     * options, the specific triple, then ANY_THREE; each id appears at most once. Dice 2,2,5 total
     * 9 and give NINE(6), ODD(17), SMALL(16), TWO_AND_TWO(26), TWO_AND_FIVE(29), CONTAIN_TWO(48)
     * and CONTAIN_FIVE(51).
     */
    public static List<Long> determineResult(int num1, int num2, int num3) {
        // 计算总和
        int sum = num1 + num2 + num3;
        List<Integer> sets = Lists.newArrayList(num1, num2, num3);
        List<Long> results = new ArrayList<>();
        // 判断4-17（和为3或18时无对应选项）
        DiceChooseEntity sumChoose = numMap.get(sum);
        if (sumChoose != null) {
            results.add(sumChoose.getId());
        }
        // 判断奇偶性
        results.add(sum % 2 == 0 ? EVEN.getId() : ODD.getId());
        // 判断是否为大（11-17）或小（4-10）
        if (sum >= 11 && sum <= 17) {
            results.add(BIG.getId());
        } else if (sum >= 4 && sum <= 10) {
            results.add(SMALL.getId());
        }

        // 判断两个数字的组合
        if (sets.contains(1) && Collections.frequency(sets,1) == 2)  {
            results.add(ONE_AND_ONE.getId());
        }
        if (sets.contains(1) && sets.contains(2))  {
            results.add(ONE_AND_TWO.getId());
        }
        if (sets.contains(1) && sets.contains(3))  {
            results.add(ONE_AND_THREE.getId());
        }
        if (sets.contains(1) && sets.contains(4))  {
            results.add(ONE_AND_FOUR.getId());
        }
        if (sets.contains(1) && sets.contains(5))  {
            results.add(ONE_AND_FIVE.getId());
        }
        if (sets.contains(1) && sets.contains(6))  {
            results.add(ONE_AND_SIX.getId());
        }
        if (sets.contains(2) && Collections.frequency(sets,2) == 2)  {
            results.add(TWO_AND_TWO.getId());
        }
        if (sets.contains(2) && sets.contains(3))  {
            results.add(TWO_AND_THREE.getId());
        }
        if (sets.contains(2) && sets.contains(4))  {
            results.add(TWO_AND_FOUR.getId());
        }
        if (sets.contains(2) && sets.contains(5))  {
            results.add(TWO_AND_FIVE.getId());
        }
        if (sets.contains(2) && sets.contains(6))  {
            results.add(TWO_AND_SIX.getId());
        }
        if (sets.contains(3) && Collections.frequency(sets,3) == 2)  {
            results.add(THREE_AND_THREE.getId());
        }
        if (sets.contains(3) && sets.contains(4))  {
            results.add(THREE_AND_FOUR.getId());
        }
        if (sets.contains(3) && sets.contains(5))  {
            results.add(THREE_AND_FIVE.getId());
        }
        if (sets.contains(3) && sets.contains(6))  {
            results.add(THREE_AND_SIX.getId());
        }
        if (sets.contains(4) && Collections.frequency(sets,4) == 2)  {
            results.add(FOUR_AND_FOUR.getId());
        }
        if (sets.contains(4) && sets.contains(5))  {
            results.add(FOUR_AND_FIVE.getId());
        }
        if (sets.contains(4) && sets.contains(6))  {
            results.add(FOUR_AND_SIX.getId());
        }
        if (sets.contains(5) && Collections.frequency(sets, 5) == 2)  {
            results.add(FIVE_AND_FIVE.getId());
        }
        if (sets.contains(5) && sets.contains(6))  {
            results.add(FIVE_AND_SIX.getId());
        }
        if (sets.contains(6) && Collections.frequency(sets, 6) == 2)  {
            results.add(SIX_AND_SIX.getId());
        }

        // 每个出现的点数都命中对应的单骰号
        if (sets.contains(1)) {
            results.add(CONTAIN_ONE.getId());
        }
        if (sets.contains(2)) {
            results.add(CONTAIN_TWO.getId());
        }
        if (sets.contains(3)) {
            results.add(CONTAIN_THREE.getId());
        }
        if (sets.contains(4)) {
            results.add(CONTAIN_FOUR.getId());
        }
        if (sets.contains(5)) {
            results.add(CONTAIN_FIVE.getId());
        }
        if (sets.contains(6)) {
            results.add(CONTAIN_SIX.getId());
        }

        // 判断是否有三个相同数字
        if (sets.contains(1) && Collections.frequency(sets,1) == 3) {
            results.add(ONE_ONE_ONE.getId());
        } else if (sets.contains(2) && Collections.frequency(sets,2) == 3) {
            results.add(TWO_TWO_TWO.getId());
        } else if (sets.contains(3) && Collections.frequency(sets,3) == 3) {
            results.add(THREE_THREE_THREE.getId());
        } else if (sets.contains(4) && Collections.frequency(sets,4) == 3) {
            results.add(FOUR_FOUR_FOUR.getId());
        } else if (sets.contains(5) && Collections.frequency(sets,5) == 3) {
            results.add(FIVE_FIVE_FIVE.getId());
        } else if (sets.contains(6) && Collections.frequency(sets,6) == 3) {
            results.add(SIX_SIX_SIX.getId());
        }

        // 判断是否有任意三个（三个相同的数字）
        if (num1 == num2 && num2 == num3) {
            results.add(ANY_THREE.getId());
        }

        return results;
    }

    /**
     * Returns the shared map itself rather than a copy.
     */
    public static Map<Long, DiceChooseEntity> getDiceMap() {
        return diceMap;
    }
}
