/*
 * Holds an int num with an int state, built through the static of factory.
 */
package com.brabevia.game_bot.chessflip.models;

import lombok.Data;

@Data
public class PairEntity {
    private int num;
    private int state;

    public static PairEntity of(int num,int state) {
        PairEntity pair = new PairEntity();
        pair.setNum(num);
        pair.setState(state);
        return pair;
    }

}
