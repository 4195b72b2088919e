/*
 * Create command variant that makes 6 x 6 games and answers /create_hb_6x6 instead of /create_hb.
 */
package com.brabevia.game_bot.reversi;

import org.springframework.stereotype.Component;

@Component
public class CreateGame_6x6 extends CreateGame {

    @Override
    protected int size() {
        return 6;
    }

    @Override
    public String cmd() {
        return "/create_hb_6x6";
    }

}
