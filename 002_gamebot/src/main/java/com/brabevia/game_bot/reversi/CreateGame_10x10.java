/*
 * Create command variant that makes 10 x 10 games and answers /create_hb_10x10 instead of
 * /create_hb.
 */
package com.brabevia.game_bot.reversi;

import org.springframework.stereotype.Component;

@Component
public class CreateGame_10x10 extends CreateGame {

    @Override
    protected int size() {
        return 10;
    }

    @Override
    public String cmd() {
        return "/create_hb_10x10";
    }

}
