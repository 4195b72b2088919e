/*
 * Draws a random payout multiplier from fixed probability bands and splits it with
 * IntegerSplitter.split.
 */
package com.brabevia.game_bot.utils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class GGLMultiplierGenerator {

    private static final Random random = new SecureRandom();
    /**
     * Keys are the lower bounds of bands within a draw from 1 to 100,000,000, and values are
     * multipliers. Each band's width over 10^8 is its chance; for example, 48,312,562 up to
     * 73,312,561 gives 1 with a 25% chance.
     */
    private static TreeMap<Integer, Integer> rankMap = new TreeMap<>() {{
        put(0, 0);
        put(48312562, 1);
        put(73312562, 2);
        put(98312562, 4);
        put(99312562, 8);
        put(99687562, 16);
        put(99851624, 32);
        put(99928529, 64);
        put(99965779, 128);
        put(99984113, 256);
        put(99993209, 512);
        put(99997739, 1024);
    }};

    /** 按概率区间随机抽取一个倍数，并将其拆分 */
    public static List<Integer> getGglRandomSplitMuli() {
        int i = 1 + random.nextInt(100000000);
        // floorKey picks the largest bound not above the draw, and key 0 guarantees one exists for
        // any draw of 1 or more.
        Integer multiValue = rankMap.getOrDefault(rankMap.floorKey(i), 0);
        return IntegerSplitter.split(multiValue);
    }

    public static void main(String[] args) {
        for (int i = 0; i < 1000; i++) {
            List<Integer> split = getGglRandomSplitMuli();
            System.out.printf("输入: 拆分为 %d 份: %s\n", split.size(), split);
        }
    }
}
