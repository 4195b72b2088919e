/*
 * Checks DiceUtils.determineResult(die, die, die, sum), whose list holds the sum, parity, size,
 * size with parity and shape tags, then a HAS_ tag for each distinct face in ascending order.
 */
package com.brabevia.game_bot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiceUtilsTest {

    @Test
    void threeDiceGiveTheirSumSizeParityAndShapes() {
        // 4, 2 and 3 sum to 9, which is odd and small, and they form a run, tagged SZ.
        assertEquals(List.of("9", "ODD", "SMALL", "SMALL_ODD", "SZ", "HAS_2", "HAS_3", "HAS_4"),
                DiceUtils.determineResult(4, 2, 3, 9));
        // A triple gets both BZ and DZ.
        assertEquals(List.of("18", "EVEN", "BIG", "BIG_EVEN", "BZ", "DZ", "HAS_6"),
                DiceUtils.determineResult(6, 6, 6, 18));
        // A pair of fives gets DZ, and faces 1 and 5 each get one HAS_ tag.
        assertEquals(List.of("11", "ODD", "BIG", "BIG_ODD", "DZ", "HAS_1", "HAS_5"),
                DiceUtils.determineResult(5, 1, 5, 11));
    }
}
