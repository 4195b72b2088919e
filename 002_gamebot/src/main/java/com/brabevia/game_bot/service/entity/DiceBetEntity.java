/*
 * Holds one stake on one dice option: build creates it, appendBet adds more money to the same
 * option through MoneyUtils, and winBet sets win to the stake times that option's multiplier for
 * the rolled dice.
 */
package com.brabevia.game_bot.service.entity;

import com.brabevia.game_bot.utils.MoneyUtils;
import lombok.Data;

@Data
public class DiceBetEntity {
    private Long betId;

    private String bet;

    /**
     * Starts at "0", so a bet that winBet never settles reads as no winnings.
     */
    private String win = "0";


    public void appendBet(String bet) {
        this.bet = MoneyUtils.addDecimal(this.bet, bet);
    }


    public static DiceBetEntity build(Long id, String bet) {
        DiceBetEntity betEntity = new DiceBetEntity();
        betEntity.setBet(bet);
        betEntity.setBetId(id);
        return betEntity;
    }

    public void winBet(int one, int two, int three) {
        // betId must be one of the option ids held in DiceChooseEntity's map, because its
        // multiplier is looked up there.
        DiceChooseEntity diceChooseEntity = DiceChooseEntity.getDiceMap().get(betId);
        String multi = diceChooseEntity.getMulti(one, two, three);
        this.win = MoneyUtils.multiply2Decimal(bet, multi);
    }
}
