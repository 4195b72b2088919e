/*
 * The 11x11 variant: reuses CreateGame's checks and creation, overriding only the board size and
 * command.
 */
package com.brabevia.game_bot.gogame;

import org.springframework.stereotype.Component;

@Component(value = "createGame_Go_11x11")
public class Create1111Game extends CreateGame implements GoHandler {

    @Override
    protected int size() {
        return 11;
    }


    @Override
    public String cmd() {
        return "/create_go_11x11";
    }
}
