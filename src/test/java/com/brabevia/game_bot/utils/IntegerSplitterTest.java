/*
 * Checks that IntegerSplitter's fixed and random splits keep the total, with the part counts and
 * the edge cases below.
 */
package com.brabevia.game_bot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class IntegerSplitterTest {

    @Test
    void partsArePositiveAndAddUpToTheTotal() {
        // Repeated 200 times because the splits are random.
        for (int i = 0; i < 200; i++) {
            List<Integer> parts = IntegerSplitter.fixSplit(10, 4);
            assertEquals(4, parts.size());
            assertEquals(10, parts.stream().mapToInt(Integer::intValue).sum());
            assertTrue(parts.stream().allMatch(part -> part >= 1));

            List<Integer> random = IntegerSplitter.split(50);
            // split gives between one and six parts.
            assertTrue(random.size() >= 1 && random.size() <= 6);
            assertEquals(50, random.stream().mapToInt(Integer::intValue).sum());
        }
        // Asking for five parts of 3 gives three parts of 1, since no part falls below 1.
        assertEquals(List.of(1, 1, 1), IntegerSplitter.fixSplit(3, 5));
        // A total of 0 splits into nothing.
        assertTrue(IntegerSplitter.split(0).isEmpty());
    }
}
