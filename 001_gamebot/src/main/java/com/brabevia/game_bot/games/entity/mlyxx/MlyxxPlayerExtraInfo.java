/*
 * Tracks one player's picks for a round, at most three in pick order, and settles them against the
 * round's MlyxxGameExtraInfo. Callers add and undo picks with addChoose and retrieve. They then
 * call judge to set resultStatus before getMoneyTransfer. getMoneyTransfer reads that status to
 * return either just the stake or the stake plus a winning amount. The winning amount is the bet
 * times the game's multiplier, passed through MoneyUtils.discountMoney with percent.
 */
package com.brabevia.game_bot.games.entity.mlyxx;

import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

@Data
public class MlyxxPlayerExtraInfo extends JsonFy {

    private static Map<String, String> iconMap = new HashMap<String, String>() {
        {
            put("鱼", "🐠");
            put("虾", "🦐");
            put("蟹", "🦀");
            put("鸭", "🐥");
            put("鼠", "🐭");
            put("鸡", "🐔");
        }
    };
    /**
     * Rate passed to MoneyUtils.discountMoney for wins; only the left part of the returned pair is
     * kept.
     */
    private String percent = "0.02";
    private List<String> choose; // 选择
    private YcResultStatus resultStatus; // 结果

    public boolean notChooes() {
        return CollectionUtils.isEmpty(choose);
    }

    public String toChoose() {
        return GsonUtils.toJsonString(choose == null ? new ArrayList<>(0) : choose);
    }

    public String toDisplay() {
        if (CollectionUtils.isEmpty(choose)) {
            return "🕒 未选择";
        }
        return choose.stream().map(x -> "✅ " + x + iconMap.get(x)).collect(Collectors.joining("\n"));
    }

    public String toEndDisplay() {
        return choose.stream().map(x -> x + iconMap.get(x)).collect(Collectors.joining(", "));
    }

    /**
     * Swaps a null or empty list for a fresh one, then throws a RuntimeException on a fourth pick,
     * so chooseIsFull turns true at exactly three.
     */
    public void addChoose(String chooseValue) {
        if (CollectionUtils.isEmpty(this.choose)) {
            this.choose = new ArrayList<>();
        }

        if (this.choose.size() >= 3) {
            throw new RuntimeException("over limit of three");
        }
        this.choose.add(chooseValue);
    }

    public boolean chooseIsFull() {
        if (CollectionUtils.isEmpty(this.choose)) {
            return false;
        }
        return this.choose.size() >= 3;
    }

    /**
     * Drops the most recent pick. A null list becomes empty, and an empty list is left unchanged.
     */
    public void retrieve() {
        if (CollectionUtils.isEmpty(this.choose)) {
            this.choose = new ArrayList<>();
        }
        if (this.choose.size() <= 0) {
            return;
        }
        this.choose.remove(this.choose.size() - 1);
    }

    /**
     * No picks gives REVERT. Otherwise the "-1" that getMulti returns for a miss is below zero and
     * gives LOSE, and any multiplier of zero or more gives WIN.
     */
    public void judge(MlyxxGameExtraInfo mlyxxExtra) {
        if (notChooes()) {
            this.resultStatus = YcResultStatus.REVERT;
        } else {
            String multi = mlyxxExtra.getMulti(this.getChoose());
            if (MoneyUtils.isDecimalSmallThan(multi, "0")) {
                this.resultStatus = YcResultStatus.LOSE;
            } else {
                this.resultStatus = YcResultStatus.WIN;
            }
        }
    }

    /**
     * REVERT and LOSE both return only betMoney. For example, a bet of 10 on a single pick drawn
     * twice has multiplier 5, so 50 goes into discountMoney and its left part is added to 10.
     */
    public String getMoneyTransfer(MlyxxGameExtraInfo mlyxxExtra, String betMoney) {
        if (this.resultStatus == YcResultStatus.REVERT) {
            return betMoney; // 没有选择退水
        }
        if (this.resultStatus == YcResultStatus.LOSE) {
            return betMoney;
        }
        return MoneyUtils.add(betMoney, this.getWinMoneyTransfer(mlyxxExtra, betMoney));
    }

    public String getWinMoneyTransfer(MlyxxGameExtraInfo mlyxxExtra, String betMoney) {
        String multi = mlyxxExtra.getMulti(this.getChoose());
        return MoneyUtils.discountMoney(MoneyUtils.multiplyDecimal(betMoney, multi), percent).getLeft();
    }

    public static MlyxxPlayerExtraInfo init() {
        return new MlyxxPlayerExtraInfo();
    }
}
