/*
 * Scores a roll of three six-sided dice against string choice codes. generate rolls the dice, or
 * takes them from a list, into a DiceResult, and determineResult lists every code a roll
 * satisfies. The three static maps turn a code into the text getMulti returns or into display
 * text. Totals 3 to 18 display as their digits, and other codes are translated through I18nUtils
 * for the caller's locale. The maps are filled once at class load and only read afterwards.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.result.DiceResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class DiceUtils {

    // 汇总 3-18   3-9，10-18
    public static final String DICE_THREE = "3";
    /**
     * Each code is both a value in determineResult's output and a key into the maps; totals are
     * kept as decimal strings so that sum + "" matches them.
     */
    public static final String DICE_FOUR = "4";
    public static final String DICE_FIVE = "5";
    public static final String DICE_SIX = "6";
    public static final String DICE_SEVEN = "7";
    public static final String DICE_EIGHT = "8";
    public static final String DICE_NINE = "9";
    /**
     * As determineResult applies them, BIG is any total of 11 or more and SMALL any total below
     * 11.
     */
    public static final String DICE_BIG = "BIG";
    public static final String DICE_SMALL = "SMALL";

    public static final String DICE_ODD = "ODD";
    public static final String DICE_EVEN = "EVEN";

    public static final String DICE_TEN = "10";
    public static final String DICE_ELEVEN = "11";
    public static final String DICE_TWELVE = "12";
    public static final String DICE_THIRTEEN = "13";
    public static final String DICE_FOURTEEN = "14";
    public static final String DICE_FIFTEEN = "15";
    public static final String DICE_SIXTEEN = "16";
    public static final String DICE_SEVENTEEN = "17";
    public static final String DICE_EIGHTEEN = "18";

    // 其他
    // 豹子
    public static final String DICE_BZ = "BZ";
    // 顺子
    public static final String DICE_SZ = "SZ";
    // 对子
    public static final String DICE_DZ = "DZ";

    /**
     * These pair the size and parity of the total, so a roll gets exactly one of the four.
     */
    public static final String DICE_BIG_ODD = "BIG_ODD";
    public static final String DICE_SMALL_ODD = "SMALL_ODD";
    public static final String DICE_BIG_EVEN = "BIG_EVEN";
    public static final String DICE_SMALL_EVEN = "SMALL_EVEN";

    // 包含某个点数
    public static final String DICE_HAS_1 = "HAS_1";
    public static final String DICE_HAS_2 = "HAS_2";
    public static final String DICE_HAS_3 = "HAS_3";
    public static final String DICE_HAS_4 = "HAS_4";
    public static final String DICE_HAS_5 = "HAS_5";
    public static final String DICE_HAS_6 = "HAS_6";

    /**
     * Builds a new mutable list on each call, holding in a fixed order the 17 choices that are not
     * a plain total.
     */
    public static List<String> toNoneNumChooseList() {
        return Lists.newArrayList(
                DICE_BIG,
                DICE_SMALL,
                DICE_ODD,
                DICE_EVEN,
                DICE_BZ,
                DICE_SZ,
                DICE_DZ,
                DICE_BIG_ODD,
                DICE_SMALL_ODD,
                DICE_BIG_EVEN,
                DICE_SMALL_EVEN,
                DICE_HAS_1,
                DICE_HAS_2,
                DICE_HAS_3,
                DICE_HAS_4,
                DICE_HAS_5,
                DICE_HAS_6);
    }

    /**
     * Shared by generate() for every die.
     */
    private static final Random random = new SecureRandom();

    /**
     * Returns every code the roll satisfies, starting with the total; sum is used as given and
     * never checked against the dice. Example: dice 2, 4, 3 with sum 9 give 9, ODD, SMALL,
     * SMALL_ODD, SZ, HAS_2, HAS_3, HAS_4.
     */
    public static List<String> determineResult(int num1, int num2, int num3, int sum) {

        List<String> list = new ArrayList<>();
        list.add(sum + "");

        // 判断是单还是双
        if (sum % 2 == 0) {
            list.add(DICE_EVEN);
        } else {
            list.add(DICE_ODD);
        }
        // 判断是大还是小
        if (sum >= 11) {
            list.add(DICE_BIG);
        } else {
            list.add(DICE_SMALL);
        }

        // 是否大双小双
        if (sum % 2 == 0 && sum >= 11) {
            // For any non-negative sum exactly one branch matches, e.g. 12 gives BIG_EVEN and 7
            // gives SMALL_ODD.
            list.add(DICE_BIG_EVEN);
        } else if (sum % 2 == 1 && sum >= 11) {
            list.add(DICE_BIG_ODD);
        } else if (sum % 2 == 0 && sum < 11) {
            list.add(DICE_SMALL_EVEN);
        } else if (sum % 2 == 1 && sum < 11) {
            list.add(DICE_SMALL_ODD);
        }

        // 判断豹子
        if (num1 == num2 && num2 == num3) {
            list.add(DICE_BZ);
        }
        // 判断三个数是否连续（可以是小顺或达顺）
        List<Integer> numbers = Lists.newArrayList(num1, num2, num3);
        // Sorting a separate list leaves num1 to num3 untouched and lets the run test compare
        // neighbours, so 5, 3, 4 counts as a straight.
        numbers.sort(Comparator.comparing(Integer::intValue));

        // The right side is int, so each Integer is unboxed and compared by value, not by
        // reference.
        if (numbers.get(1) == numbers.get(0) + 1 && numbers.get(2) == numbers.get(1) + 1) {
            list.add(DICE_SZ);
        }

        // 判断是否有对子
        if (num1 == num2 || num1 == num3 || num2 == num3) {
            // Three equal dice also pass this check, so they add both BZ and DZ.
            list.add(DICE_DZ);
        }

        // Each face is tested once, so a repeated face adds its HAS code only once.
        if (numbers.contains(1)) {
            list.add(DICE_HAS_1);
        }
        if (numbers.contains(2)) {
            list.add(DICE_HAS_2);
        }
        if (numbers.contains(3)) {
            list.add(DICE_HAS_3);
        }
        if (numbers.contains(4)) {
            list.add(DICE_HAS_4);
        }
        if (numbers.contains(5)) {
            list.add(DICE_HAS_5);
        }
        if (numbers.contains(6)) {
            list.add(DICE_HAS_6);
        }

        return list;
    }

    /**
     * Values are text returned unchanged by getMulti; totals adding up to 21 share a value, e.g. 4
     * and 17, and a code not listed gives null.
     */
    private static final Map<String, String> multiMap = new HashMap<String, String>() {
        {
            put(DICE_THREE, "216");
            put(DICE_FOUR, "72");
            put(DICE_FIVE, "36");
            put(DICE_SIX, "21.6");
            put(DICE_SEVEN, "14.4");
            put(DICE_EIGHT, "10.2");
            put(DICE_NINE, "8.6");
            put(DICE_BIG, "2");
            put(DICE_SMALL, "2");
            put(DICE_ODD, "2");
            put(DICE_EVEN, "2");
            put(DICE_TEN, "8");
            put(DICE_ELEVEN, "8");
            put(DICE_TWELVE, "8.6");
            put(DICE_THIRTEEN, "10.2");
            put(DICE_FOURTEEN, "14.4");
            put(DICE_FIFTEEN, "21.6");
            put(DICE_SIXTEEN, "36");
            put(DICE_SEVENTEEN, "72");
            put(DICE_EIGHTEEN, "216");
            put(DICE_BZ, "36");
            put(DICE_SZ, "9");
            put(DICE_DZ, "2.2");
            put(DICE_BIG_ODD, "3.5");
            put(DICE_SMALL_ODD, "4.5");
            put(DICE_BIG_EVEN, "4.5");
            put(DICE_SMALL_EVEN, "3.5");
            put(DICE_HAS_1, "2.3");
            put(DICE_HAS_2, "2.3");
            put(DICE_HAS_3, "2.3");
            put(DICE_HAS_4, "2.3");
            put(DICE_HAS_5, "2.3");
            put(DICE_HAS_6, "2.3");
        }
    };

    /**
     * Holds only the totals, each mapped to itself; translateChoose checks it first so totals skip
     * translation.
     */
    private static final Map<String, String> displayMap = new HashMap<String, String>() {
        {
            put(DICE_THREE, "3");
            put(DICE_FOUR, "4");
            put(DICE_FIVE, "5");
            put(DICE_SIX, "6");
            put(DICE_SEVEN, "7");
            put(DICE_EIGHT, "8");
            put(DICE_NINE, "9");
            put(DICE_TEN, "10");
            put(DICE_ELEVEN, "11");
            put(DICE_TWELVE, "12");
            put(DICE_THIRTEEN, "13");
            put(DICE_FOURTEEN, "14");
            put(DICE_FIFTEEN, "15");
            put(DICE_SIXTEEN, "16");
            put(DICE_SEVENTEEN, "17");
            put(DICE_EIGHTEEN, "18");
        }
    };

    /**
     * Holds a message key for each non-total code, the same 17 codes as toNoneNumChooseList.
     */
    private static final Map<String, LanCode> lanCodeMap = new HashMap<String, LanCode>() {
        {
            put(DICE_BIG, LanCode.LUCKY_BIG);
            put(DICE_SMALL, LanCode.LUCKY_SMALL);

            put(DICE_ODD, LanCode.LUCKY_ODD);
            put(DICE_EVEN, LanCode.LUCKY_EVEN);

            put(DICE_BZ, LanCode.LUCKY_BZ);
            put(DICE_SZ, LanCode.LUCKY_SZ);
            put(DICE_DZ, LanCode.LUCKY_DZ);

            put(DICE_BIG_ODD, LanCode.LUCKY_BIG_ODD);
            put(DICE_SMALL_ODD, LanCode.LUCKY_SMALL_ODD);
            put(DICE_BIG_EVEN, LanCode.LUCKY_BIG_EVEN);
            put(DICE_SMALL_EVEN, LanCode.LUCKY_SMALL_EVEN);

            put(DICE_HAS_1, LanCode.DICE_HAS_1);
            put(DICE_HAS_2, LanCode.DICE_HAS_2);
            put(DICE_HAS_3, LanCode.DICE_HAS_3);
            put(DICE_HAS_4, LanCode.DICE_HAS_4);
            put(DICE_HAS_5, LanCode.DICE_HAS_5);
            put(DICE_HAS_6, LanCode.DICE_HAS_6);
        }
    };

    /**
     * A blank choice gets a clock and the not-selected text; anything else gets a check mark
     * before its translated form.
     */
    public static String toDisplay(String choose, Locale locale) {

        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        return "✅ " + translateChoose(choose, locale);
    }

    /**
     * Because toDisplay handles blank first, this branch is reached only by direct callers. A code
     * found in neither map passes a null key to I18nUtils.
     */
    public static String translateChoose(String choose, Locale locale) {

        if (StringUtils.isBlank(choose)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        }
        if (displayMap.containsKey(choose)) {
            return displayMap.get(choose);
        }
        return I18nUtils.getMessage(lanCodeMap.get(choose), locale);
    }

    public static String getMulti(String choose) {
        return multiMap.get(choose);
    }

    public static DiceResult generate() {

        // nextInt(6) gives 0 to 5, so each die lands on 1 to 6 with equal chance.
        int num1 = random.nextInt(6) + 1;
        int num2 = random.nextInt(6) + 1;
        int num3 = random.nextInt(6) + 1;

        return DiceResult.init(num1, num2, num3);
    }

    /**
     * Takes the first three elements as the dice in order; fewer than three throws
     * IndexOutOfBoundsException, extra ones are ignored, and values are not checked to lie within
     * 1 to 6.
     */
    public static DiceResult generate(List<Integer> ret) {
        int num1 = ret.get(0);
        int num2 = ret.get(1);
        int num3 = ret.get(2);
        return DiceResult.init(num1, num2, num3);
    }

}
