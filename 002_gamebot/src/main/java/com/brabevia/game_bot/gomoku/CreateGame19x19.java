/*
 * Variant of the create command that builds a 19-by-19 board; all checks and replies come from
 * CreateGame.
 */
package com.brabevia.game_bot.gomoku;

import org.springframework.stereotype.Component;

@Component
public class CreateGame19x19 extends CreateGame implements GomokuHandler {
    @Override
    protected int borderSize() {
        return 19;
    }

    @Override
    public String cmd() {
        return "/create_19x19";
    }
}
