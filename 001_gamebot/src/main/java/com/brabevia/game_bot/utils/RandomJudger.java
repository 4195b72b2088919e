/*
 * Small random helpers over one shared Random: a weighted coin flip, a uniform integer and random
 * picks from a list.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections.CollectionUtils;

public class RandomJudger {

    private static Random random = new Random();

    /**
     * percentTrue is a fraction from 0 to 1, not a percentage: 0.3 is true about 30% of the time,
     * and 1 or more is always true because nextDouble stays below 1.
     */
    public static boolean randomTrue(double percentTrue) {
        double v = random.nextDouble();
        return v <= percentTrue ;
    }

    /**
     * A number from 1 to max, each as likely, e.g. a die's face for 6.
     */
    public static int randNum(int max) {
        // nextInt throws IllegalArgumentException when max is zero or negative.
        return random.nextInt(max) + 1;
    }

    public static <T> T randomGet(List<T> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        return list.get(random.nextInt(list.size()));
    }

    /**
     * Draws without repeats by removing each pick from a copy, so the input list is not modified.
     * When multi reaches the list size, the whole list is returned as a copy in its original
     * order, not shuffled.
     */
    public static <T> List<T> randomGetMulti(List<T> list, int multi) {
        if (multi <= 0 || CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (multi >= list.size()) {
            return  Lists.newArrayList(list);
        }

        List<T> tmpList = Lists.newArrayList(list);
        List<T> ret = new ArrayList<>();
        for (int i = 0; i < multi; i++) {
            ret.add(tmpList.remove(random.nextInt(tmpList.size())));
        }
        return ret;
    }

}
