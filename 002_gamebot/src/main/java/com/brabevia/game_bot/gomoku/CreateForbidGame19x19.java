/*
 * Forbid-mode creation under /create_forbid_19x19, differing from its parent only by returning 19
 * as the border size.
 */
package com.brabevia.game_bot.gomoku;

import org.springframework.stereotype.Component;

@Component
public class CreateForbidGame19x19 extends CreateForbidGame implements GomokuHandler {

    @Override
    protected int borderSize() {
        return 19;
    }

    @Override
    public String cmd() {
        return "/create_forbid_19x19";
    }

}
