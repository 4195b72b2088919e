/*
 * Holds one deal: three hands plus the three reserved cards, the same values that DdzGameModel
 * stores with updatePlayersCards and updateBaseCallAndThreeCards.
 */
package com.brabevia.game_bot.doudizhu.model;

import java.util.List;

import lombok.Data;

@Data
public class InitPoker {
    private List<Card> player1;
    private List<Card> player2;
    private List<Card> player3;
    private Card one;
    private Card two;
    private Card three;

    /**
     * Sets all six fields in one call.
     */
    public static InitPoker of(List<Card> player1, List<Card> player2, List<Card> player3, Card one, Card two, Card three) {
        InitPoker initPoker = new InitPoker();
        initPoker.setOne(one);
        initPoker.setTwo(two);
        initPoker.setThree(three);
        initPoker.setPlayer1(player1);
        initPoker.setPlayer2(player2);
        initPoker.setPlayer3(player3);
        return initPoker;
    }
}
