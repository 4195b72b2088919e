package com.brabevia.game_bot.games.entity.ggl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

/** The scratch card's board as /ggl deals it (8 rows of 4). */
class GglGameExtraInfoTest {

    @Test
    void everyDealTakesTheLuckyIconsOffTheMultipliers() {
        // a lucky icon takes one unit off a multiplier cell; before, an unflipped multiplier was
        // skipped as an icon and some 2% of deals ran out of multiplier cells
        for (int i = 0; i < 2000; i++) {
            // At about 2% per deal, 2000 deals would hit the old failure some 40 times.
            assertDoesNotThrow(() -> GglGameExtraInfo.init(8, 4));
        }
    }
}
