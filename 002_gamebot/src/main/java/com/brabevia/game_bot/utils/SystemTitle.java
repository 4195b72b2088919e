/*
 * Maps a funds amount, given as a decimal string, to a rank title. It uses a TreeMap whose keys
 * are the lowest funds for each title, rising by factors of ten from 0 to 10^33. systemTitles
 * collects every title, so other code can tell the built-in names apart from other text.
 */
package com.brabevia.game_bot.utils;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class SystemTitle {
    /**
     * The thresholds ascend, and each title covers funds from its own key up to the next key.
     */
    private static final NavigableMap<BigInteger, String> titleMap = new TreeMap<>();
    private static final Set<String> systemTitles = new HashSet<>();

    static {
        titleMap.put(new BigInteger("0"), "乞丐");
        titleMap.put(new BigInteger("1000"), "捉襟见肘");
        titleMap.put(new BigInteger("10000"), "无业游民");
        titleMap.put(new BigInteger("100000"), "临时工");
        titleMap.put(new BigInteger("1000000"), "正式工");
        titleMap.put(new BigInteger("10000000"), "助理主管");
        titleMap.put(new BigInteger("100000000"), "副主管");
        titleMap.put(new BigInteger("1000000000"), "主管");
        titleMap.put(new BigInteger("10000000000"), "助理经理");
        titleMap.put(new BigInteger("100000000000"), "副经理");
        titleMap.put(new BigInteger("1000000000000"), "经理");
        titleMap.put(new BigInteger("10000000000000"), "助理总裁");
        titleMap.put(new BigInteger("100000000000000"), "副总裁");
        titleMap.put(new BigInteger("1000000000000000"), "集团总裁");
        titleMap.put(new BigInteger("10000000000000000"), "助理董事");
        titleMap.put(new BigInteger("100000000000000000"), "副董事");
        titleMap.put(new BigInteger("1000000000000000000"), "集团董事");
        titleMap.put(new BigInteger("10000000000000000000"), "副董事长");
        titleMap.put(new BigInteger("100000000000000000000"), "董事长");
        titleMap.put(new BigInteger("1000000000000000000000"), "赌王");
        titleMap.put(new BigInteger("10000000000000000000000"), "赌侠");
        titleMap.put(new BigInteger("100000000000000000000000"), "赌圣");
        titleMap.put(new BigInteger("1000000000000000000000000"), "赌神");
        titleMap.put(new BigInteger("10000000000000000000000000"), "电报首富");
        titleMap.put(new BigInteger("100000000000000000000000000"), "缅北首富");
        titleMap.put(new BigInteger("1000000000000000000000000000"), "中国首富");
        titleMap.put(new BigInteger("10000000000000000000000000000"), "亚洲首富");
        titleMap.put(new BigInteger("100000000000000000000000000000"), "美洲首富");
        titleMap.put(new BigInteger("1000000000000000000000000000000"), "世界首富");
        titleMap.put(new BigInteger("10000000000000000000000000000000"), "银河首富");
        titleMap.put(new BigInteger("100000000000000000000000000000000"), "宇宙首富");
        titleMap.put(new BigInteger("1000000000000000000000000000000000"), "财神爷");
        // Filled once, after the map is complete, so both collections hold the same titles.
        systemTitles.addAll(titleMap.values());
    }

    /**
     * floorEntry picks the largest threshold that is not above funds. For example, 25000 falls
     * back to 10000 and gets "无业游民", and any amount from 10^33 upward gets the top title. A string
     * that is not an integer makes the BigInteger constructor throw NumberFormatException.
     */
    public static String getTitle(String funds) {
        Map.Entry<BigInteger, String> entry = titleMap.floorEntry(new BigInteger(funds));

        // 处理传入的 funds 小于 0 的情况
        if (entry == null) {
            return "";
        }
        return entry.getValue();
    }

    /**
     * An exact string match against the title set.
     */
    public static boolean isSystemTitle(String title) {
        return systemTitles.contains(title);
    }
}
