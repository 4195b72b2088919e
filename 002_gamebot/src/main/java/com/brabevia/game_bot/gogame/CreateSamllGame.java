/*
 * The 9x9 variant: CreateGame's flow unchanged, with size() returning 9 and its own command.
 */
package com.brabevia.game_bot.gogame;

import org.springframework.stereotype.Component;

@Component(value = "createGame_Go_9x9")
public class CreateSamllGame extends CreateGame implements GoHandler {

    @Override
    protected int size() {
        return 9;
    }


    @Override
    public String cmd() {
        return "/create_go_9x9";
    }
}
