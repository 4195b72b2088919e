package com.brabevia.game_bot.games.autowinrate.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The win-rate steering the ten-and-a-half, fast hold'em and brave niuniu calculators draw on. */
class PlayerTest {

    @Test
    void expectedRateFollowsStreaksAndStaysWithinBounds() {
        Player player = Player.of(1L);
        // With no history the house rate is clamped into 0.2 to 0.8: 1.0 gives 0.8 and 0.0 gives
        // 0.2.
        assertEquals(0.8, player.getExpectedWinRate(1.0), 1e-9);
        assertEquals(0.2, player.getExpectedWinRate(0.0), 1e-9);
        player.recordMultiResults(3);
        // Three straight wins at a house rate of 0.5 give 0.5 - 3 × 0.03 = 0.41.
        assertEquals(0.41, player.getExpectedWinRate(0.5), 1e-9);
        // a loss ends the winning streak; 2.1 times the stake counts as 3 results
        player.recordMultiResults(-2.1);
        // Three straight losses mirror that: 0.5 + 3 × 0.03 = 0.59.
        assertEquals(0.59, player.getExpectedWinRate(0.5), 1e-9);
        // from ten results on, the recent win share lowers the rate (here 3 of 10 won, 7 lost in a row)
        player.recordMultiResults(-4);
        assertEquals(0.5 + 0.21 - 0.2 * 0.3, player.getExpectedWinRate(0.5), 1e-9);
    }

    @Test
    void houseRateAtTheBoundsStillLeavesTheClampedChance() {
        Player player = Player.of(2L);
        player.recordMultiResults(20);
        // a long streak drives the rate to the 20% floor, never to zero
        assertEquals(0.2, player.getExpectedWinRate(0.5), 1e-9);
        // At a 20% chance, 200 draws that all land on one side are vanishingly unlikely, so both
        // flags must be set.
        boolean anyWin = false;
        boolean anyLoss = false;
        for (int i = 0; i < 200; i++) {
            boolean win = player.shouldWin(0.5);
            anyWin |= win;
            anyLoss |= !win;
        }
        assertTrue(anyWin);
        assertTrue(anyLoss);
    }
}
