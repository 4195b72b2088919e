/*
 * Turns an amount of funds, given as a decimal string, into a wealth title by a floor lookup in a
 * sorted threshold table. It also tells whether a string is one of those titles. The static block
 * fills the table once at class load and then derives the title set from it, so both methods see
 * the same data.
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
     * Keys run from 0 up to ten to the 32nd, each the lowest amount that earns its title;
     * BigInteger keeps amounts beyond the long range exact, and NavigableMap supplies floorEntry.
     */
    private static final NavigableMap<BigInteger, String> titleMap;
    private static final Set<String> systemTitles;

    static {
        titleMap = new TreeMap<>();
        titleMap.put(new BigInteger("0"), "捉襟见肘");
        titleMap.put(new BigInteger("1000"), "捉襟见肘");
        titleMap.put(new BigInteger("10000"), "捉襟见肘");
        titleMap.put(new BigInteger("100000"), "捉襟见肘");
        titleMap.put(new BigInteger("1000000"), "金玉满堂");
        titleMap.put(new BigInteger("10000000"), "金玉满堂");
        titleMap.put(new BigInteger("100000000"), "金玉满堂");
        titleMap.put(new BigInteger("1000000000"), "金玉满堂");
        titleMap.put(new BigInteger("1000000000"), "富甲一方");
        titleMap.put(new BigInteger("10000000000"), "富甲一方");
        titleMap.put(new BigInteger("100000000000"), "富甲一方");
        titleMap.put(new BigInteger("1000000000000"), "富甲一方");
        titleMap.put(new BigInteger("10000000000000"), "富贵荣华");
        titleMap.put(new BigInteger("100000000000000"), "富贵荣华");
        titleMap.put(new BigInteger("1000000000000000"), "富贵荣华");
        titleMap.put(new BigInteger("10000000000000000"), "富贵荣华");
        titleMap.put(new BigInteger("100000000000000000"), "富贵浮云");
        titleMap.put(new BigInteger("1000000000000000000"), "富贵浮云");
        titleMap.put(new BigInteger("10000000000000000000"), "富贵浮云");
        titleMap.put(new BigInteger("100000000000000000000"), "富贵浮云");
        titleMap.put(new BigInteger("1000000000000000000000"), "腰缠万贯");
        titleMap.put(new BigInteger("10000000000000000000000"), "腰缠万贯");
        titleMap.put(new BigInteger("100000000000000000000000"), "腰缠万贯");
        titleMap.put(new BigInteger("1000000000000000000000000"), "腰缠万贯");
        titleMap.put(new BigInteger("10000000000000000000000000"), "富可敌国");
        titleMap.put(new BigInteger("100000000000000000000000000"), "富可敌国");
        titleMap.put(new BigInteger("1000000000000000000000000000"), "富可敌国");
        titleMap.put(new BigInteger("10000000000000000000000000000"), "一掷千金");
        titleMap.put(new BigInteger("100000000000000000000000000000"), "一掷千金");
        titleMap.put(new BigInteger("1000000000000000000000000000000"), "一掷千金");
        titleMap.put(new BigInteger("10000000000000000000000000000000"), "盈财绝顶");
        titleMap.put(new BigInteger("100000000000000000000000000000000"), "盈财绝顶");
        // Built after every put, so it holds exactly the titles getTitle can return.
        systemTitles = new HashSet<>(titleMap.values());
    }

    /**
     * Takes the title of the largest threshold not above the amount: "5000000" lands on 1000000,
     * and anything at or above the top threshold gets the top title. A string that is not a
     * decimal integer makes the BigInteger constructor throw NumberFormatException.
     */
    public static String getTitle(String funds) {
        Map.Entry<BigInteger, String> entry = titleMap.floorEntry(new BigInteger(funds));
        // Only amounts below zero have no threshold under them; they get an empty title.
        if (entry == null) {
            return "";
        }
        return entry.getValue();
    }

    /**
     * Exact string match against the derived set, so any text not in the table gives false.
     */
    public static boolean isSystemTitle(String title) {
        return systemTitles.contains(title);
    }


}
