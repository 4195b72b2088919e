/*
 * Per-user dice statistics: counts of rounds joined and won, plus running totals of amounts bet
 * and won, kept as decimal strings and added with MoneyUtils.addDecimal. The increase methods
 * change one record in place; merge builds a new record from two others and leaves both inputs
 * unchanged.
 */
package com.brabevia.game_bot.service.entity;

import com.brabevia.game_bot.utils.MoneyUtils;
import lombok.Data;

@Data
public class DiceStatisticEntity {
    private Long userId;

    /**
     * 参与骰子数量
     */
    private int totalCount;

    /**
     * 赢的数量
     */
    private int winCount;

    /**
     * 参与价格
     */
    private String totalBet;

    /**
     * 赢价格
     */
    private String winBet;

    public void increaseTotalCount() {
        this.totalCount++;
    }

    public void increaseWinCount() {
        this.winCount++;
    }

    public void increaseTotalBet(String totalBet) {
        this.totalBet = MoneyUtils.addDecimal(this.totalBet, totalBet);
    }

    public void increaseTotalWin(String winBet) {
        this.winBet = MoneyUtils.addDecimal(this.winBet, winBet);
    }

    /**
     * Counts and amounts are summed field by field, but the user id comes only from a, so callers
     * should merge records of the same user.
     */
    public static DiceStatisticEntity merge(DiceStatisticEntity a, DiceStatisticEntity b) {
        DiceStatisticEntity diceStatisticEntity = new DiceStatisticEntity();
        diceStatisticEntity.setUserId(a.getUserId());
        diceStatisticEntity.setWinBet(MoneyUtils.addDecimal(a.getWinBet(), b.getWinBet()));
        diceStatisticEntity.setWinCount(a.getWinCount() + b.getWinCount());
        diceStatisticEntity.setTotalCount(a.getTotalCount() + b.getTotalCount());
        diceStatisticEntity.setTotalBet(MoneyUtils.addDecimal(a.getTotalBet(), b.getTotalBet()));
        return diceStatisticEntity;
    }
}
