package com.brabevia.game_bot.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

/**
 * Splits a positive integer (a scratch-card multiplier) into positive parts that add up to it.
 */
public class IntegerSplitter {

    private static final Random random = new SecureRandom();

    /**
     * split never makes more parts than this, so the parts always fit on a scratch card (8 x 4 =
     * 32 cells) with room left for icons.
     */
    private static final int MAX_RANDOM_PARTS = 6;

    /**
     * Splits total into a random number of parts, between 1 and min(total, 6), each at least 1,
     * e.g. 8 may give [8], [3, 5] or [1, 4, 2, 1]. A total of 0 or less gives an empty list.
     */
    public static List<Integer> split(int total) {
        if (total <= 0) {
            return new ArrayList<>();
        }
        int maxParts = Math.min(total, MAX_RANDOM_PARTS);
        // The part count is uniform over 1..maxParts; e.g. a total of 3 gives 1, 2 or 3 parts,
        // each with chance 1/3.
        int parts = 1 + random.nextInt(maxParts);
        return fixSplit(total, parts);
    }

    /**
     * Splits total into exactly parts random parts, each at least 1, in random order; e.g. 10
     * into 4 may give [2, 1, 4, 3]. The cuts are parts - 1 distinct points drawn uniformly from
     * 1..total-1. When total is smaller than parts only total parts (all 1) can be made, and a
     * total or parts of 0 or less gives an empty list.
     */
    public static List<Integer> fixSplit(int total, int parts) {
        List<Integer> result = new ArrayList<>();
        if (total <= 0 || parts <= 0) {
            return result;
        }
        int realParts = Math.min(total, parts);
        // Floyd's sampling: realParts - 1 distinct cut points in [1, total - 1].
        TreeSet<Integer> cuts = new TreeSet<>();
        int pointCount = total - 1;
        // Each j adds exactly one new point: t if it is unseen, else j itself, which no earlier
        // step could draw since earlier bounds were smaller. E.g. total 10 into 4 parts runs j =
        // 7, 8, 9.
        for (int j = pointCount - (realParts - 1) + 1; j <= pointCount; j++) {
            int t = 1 + random.nextInt(j);
            if (!cuts.add(t)) {
                cuts.add(j);
            }
        }
        // The cuts are distinct and lie in 1..total-1, so the gaps between them are each at least
        // 1 and add up to total.
        int previous = 0;
        for (Integer cut : cuts) {
            result.add(cut - previous);
            previous = cut;
        }
        result.add(total - previous);
        Collections.shuffle(result, random);
        return result;
    }
}
