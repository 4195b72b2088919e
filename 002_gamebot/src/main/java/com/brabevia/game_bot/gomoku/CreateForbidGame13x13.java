/*
 * Forbid-mode creation under /create_forbid_13x13, differing from its parent only by returning 13
 * as the border size.
 */
package com.brabevia.game_bot.gomoku;

import org.springframework.stereotype.Component;

@Component
public class CreateForbidGame13x13 extends CreateForbidGame implements GomokuHandler {

    @Override
    protected int borderSize() {
        return 13;
    }

    @Override
    public String cmd() {
        return "/create_forbid_13x13";
    }


}
