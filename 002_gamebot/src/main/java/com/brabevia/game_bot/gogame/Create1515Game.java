/*
 * The 15x15 variant: CreateGame's flow unchanged, with size() returning 15 and its own command.
 */
package com.brabevia.game_bot.gogame;

import org.springframework.stereotype.Component;

@Component(value = "createGame_Go_15x15")
public class Create1515Game extends CreateGame implements GoHandler {

    @Override
    protected int size() {
        return 15;
    }


    @Override
    public String cmd() {
        return "/create_go_15x15";
    }
}
