/*
 * Forbid-mode creation under /create_forbid_17x17, differing from its parent only by returning 17
 * as the border size.
 */
package com.brabevia.game_bot.gomoku;

import org.springframework.stereotype.Component;

@Component
public class CreateForbidGame17x17 extends CreateForbidGame implements GomokuHandler {

    @Override
    protected int borderSize() {
        return 17;
    }


    @Override
    public String cmd() {
        return "/create_forbid_17x17";
    }

}
