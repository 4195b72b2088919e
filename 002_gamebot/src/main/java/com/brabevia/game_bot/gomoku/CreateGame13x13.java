/*
 * Variant of the create command that builds a 13-by-13 board; all checks and replies come from
 * CreateGame.
 */
package com.brabevia.game_bot.gomoku;

import org.springframework.stereotype.Component;

@Component
public class CreateGame13x13 extends CreateGame implements GomokuHandler {
    @Override
    protected int borderSize() {
        return 13;
    }

    @Override
    public String cmd() {
        return "/create_13x13";
    }
}
