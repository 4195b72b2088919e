/*
 * Rolls three animals by shuffling a pool that holds nine copies of each of the six and taking the
 * first three, so one animal can appear up to three times.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class YxxUtils {
    protected static final Random random = new SecureRandom();
    private static List<String> animals = new ArrayList<String>() {{
        add("鱼");
        add("虾");
        add("蟹");
        add("鸭");
        add("鼠");
        add("鸡");
    }};

    public static List<String> getResults() {
        List<String> results = new ArrayList<>();
        // Three passes of three addAll calls give 54 entries.
        for (int i = 0; i < 3; i++) {
            results.addAll(animals);
            results.addAll(animals);
            results.addAll(animals);
        }
        Collections.shuffle(results, random);
        return Lists.newArrayList(results.get(0), results.get(1), results.get(2));
    }

}
