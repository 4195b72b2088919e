/*
 * The 13x13 variant: CreateGame's flow unchanged, with size() returning 13 and its own command.
 */
package com.brabevia.game_bot.gogame;

import org.springframework.stereotype.Component;

@Component(value = "createGame_Go_13x13")
public class CreateMediumGame extends CreateGame implements GoHandler {

    @Override
    protected int size() {
        return 13;
    }


    @Override
    public String cmd() {
        return "/create_go_13x13";
    }
}
