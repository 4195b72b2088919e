/*
 * The 17x17 variant: CreateGame's flow unchanged, with size() returning 17 and its own command.
 */
package com.brabevia.game_bot.gogame;

import org.springframework.stereotype.Component;

@Component(value = "createGame_Go_17x17")
public class Create1717Game extends CreateGame implements GoHandler {

    @Override
    protected int size() {
        return 17;
    }


    @Override
    public String cmd() {
        return "/create_go_17x17";
    }
}
