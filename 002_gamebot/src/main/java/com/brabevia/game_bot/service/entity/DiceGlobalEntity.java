/*
 * Records one dice round for a user: the bets placed, the rolled dice, the matched option ids, the
 * winnings and the round status. Its helpers treat a missing bet list as empty.
 */
package com.brabevia.game_bot.service.entity;

import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class DiceGlobalEntity {

    private Long id;

    private int number;

    private Long userId;

    private String win;

    private List<DiceBetEntity> betInfo;

    private List<Integer> outCome;

    private List<Long> matchBetId;

    private GameStatus status;

    private Long createTime;

    private Long modifyTime;

    public boolean isFinished() {
        return this.status == GameStatus.FINISHED;
    }


    public boolean noBet() {
        return CollectionUtils.isEmpty(betInfo);
    }

    /**
     * Reports whether an option already has a stake in this round; returns false when the list is
     * null or empty.
     */
    public boolean hasBet(Long chooseId) {
        if (noBet()) {
            return false;
        }
        return betInfo.stream().anyMatch(bet -> bet.getBetId().equals(chooseId));
    }


    /**
     * Adds every stake through MoneyUtils starting from "0", so a round without bets totals "0".
     */
    public String getTotalBet() {
        String totalBet = "0";
        if (noBet()) {
            return totalBet;
        }
        for (DiceBetEntity diceBetEntity : betInfo) {
            totalBet = MoneyUtils.addDecimal(totalBet, diceBetEntity.getBet());
        }
        return totalBet;
    }

    /**
     * Replaces the Lombok getter so that a null or blank win reads as "0".
     */
    public String getWin() {
        if (StringUtils.isBlank(win)) {
            return "0";
        }
        return win;
    }
}
