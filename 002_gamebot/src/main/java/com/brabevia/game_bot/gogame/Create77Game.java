/*
 * The 7x7 variant: CreateGame's flow unchanged, with size() returning 7 and its own command.
 */
package com.brabevia.game_bot.gogame;

import org.springframework.stereotype.Component;

@Component(value = "createGame_Go_7x7")
public class Create77Game extends CreateGame implements GoHandler {

    @Override
    protected int size() {
        return 7;
    }

    @Override
    public String cmd() {
        return "/create_go_7x7";
    }
}
