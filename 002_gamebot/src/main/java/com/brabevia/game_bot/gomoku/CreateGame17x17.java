/*
 * Variant of the create command that builds a 17-by-17 board; all checks and replies come from
 * CreateGame.
 */
package com.brabevia.game_bot.gomoku;

import org.springframework.stereotype.Component;

@Component
public class CreateGame17x17 extends CreateGame implements GomokuHandler{
    @Override
    protected int borderSize() {
        return 17;
    }

    @Override
    public String cmd() {
        return "/create_17x17";
    }
}
