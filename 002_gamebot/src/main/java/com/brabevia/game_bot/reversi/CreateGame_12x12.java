/*
 * Create command variant that makes 12 x 12 games and answers /create_hb_12x12 instead of
 * /create_hb.
 */
package com.brabevia.game_bot.reversi;

import org.springframework.stereotype.Component;

@Component
public class CreateGame_12x12 extends CreateGame {

    @Override
    protected int size() {
        return 12;
    }

    @Override
    public String cmd() {
        return "/create_hb_12x12";
    }

}
