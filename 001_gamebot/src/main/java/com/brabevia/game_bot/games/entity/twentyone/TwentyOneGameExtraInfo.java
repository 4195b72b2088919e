/*
 * Holds the shared card pool for a twenty-one round: init fills it from PokerGenerator, and
 * retrievePoker removes and returns the front card, so cards are dealt in list order.
 */
package com.brabevia.game_bot.games.entity.twentyone;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.List;

import lombok.Data;

@Data
public class TwentyOneGameExtraInfo extends JsonFy {

    private List<String> pokerPool;

    public String retrievePoker() {
        // Throws IndexOutOfBoundsException once the pool is empty.
        return this.pokerPool.remove(0);
    }

    public static TwentyOneGameExtraInfo init() {
        List<String> pokers = PokerGenerator.generate52PokersWithNoType(2);
        TwentyOneGameExtraInfo twentyOneGameExtraInfo = new TwentyOneGameExtraInfo();
        twentyOneGameExtraInfo.setPokerPool(pokers);
        return twentyOneGameExtraInfo;
    }
}
