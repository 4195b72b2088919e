/*
 * Reuses CreateGame's creation flow for /create_forbid, overriding only the command and reporting
 * ModeEnum.FORBID as the mode.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.gomoku.enums.ModeEnum;

import org.springframework.stereotype.Component;

@Component
public class CreateForbidGame extends CreateGame implements GomokuHandler {

    @Override
    public String cmd() {
        return "/create_forbid";
    }


    @Override
    protected ModeEnum mode() {
        return ModeEnum.FORBID;
    }
}
