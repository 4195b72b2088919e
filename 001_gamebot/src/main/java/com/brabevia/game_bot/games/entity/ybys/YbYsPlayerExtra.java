/*
 * Stores one player's YbYs bet, their animal and thing picks, and the settled result. Picks go
 * through chooseValue, which sorts each value by its SpecialIcons kind and counts picks per kind;
 * isSameWithLast and isChooseOverThree read that same state. calculate needs the round's
 * YbYsGameExtra: it gets the two multipliers from calculateMulti, splits the bet across the picked
 * sides, and writes resultStatus and moneyTransfer. The bet and all money amounts are strings
 * worked through MoneyUtils.
 */
package com.brabevia.game_bot.games.entity.ybys;

import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SpecialIcons;

import java.util.Locale;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Data
public class YbYsPlayerExtra extends JsonFy {
    private YcResultStatus resultStatus;

    private String moneyTransfer;

    /**
     * Set by calculate from calculateMulti and left at 0 before settling.
     */
    private int multiForAnimal;

    private int multiForStuff;

    private String specialAnimal;

    /**
     * Incremented on every animal pick, the first included, so isChooseOverThree reports true
     * after three picks.
     */
    private int animalChooseCount = 0;

    private String specialStuff;

    private int stuffChooseCount = 0;

    private String bet;

    public static YbYsPlayerExtra init(String bet) {
        YbYsPlayerExtra extra = new YbYsPlayerExtra();
        extra.setBet(bet);
        return extra;
    }

    public String getBetOnAnimal() {
        // With both picks set, each side stakes the bet floor-divided by 2 through MoneyUtils;
        // with one pick, that side stakes the whole bet and the other side stakes 0.
        if (isBothChoose()) {
            return MoneyUtils.floorDivideInt(this.bet, "2");
        }
        if (StringUtils.isBlank(this.specialAnimal)) {
            return "0";
        }
        return this.bet;
    }

    public String getBetOnStuff() {
        if (isBothChoose()) {
            return MoneyUtils.floorDivideInt(this.bet, "2");
        }
        if (StringUtils.isBlank(this.specialStuff)) {
            return "0";
        }
        return this.bet;
    }

    public boolean isBothChoose() {
        return StringUtils.isNotBlank(specialAnimal) && StringUtils.isNotBlank(specialStuff);
    }

    public boolean isNotChoose() {
        return StringUtils.isBlank(specialAnimal) && StringUtils.isBlank(specialStuff);
    }

    public boolean isChooseAnimal() {
        return StringUtils.isNotBlank(specialAnimal);
    }

    public boolean isChooseStuff() {
        return StringUtils.isNotBlank(specialStuff);
    }

    public String toChoose() {
        return this.toJson();
    }

    /**
     * A value of neither kind never counts as the same.
     */
    public boolean isSameWithLast(String chooseValue) {
        if (SpecialIcons.isAnimal(chooseValue)) {
            return StringUtils.equals(this.specialAnimal, chooseValue);
        } else if (SpecialIcons.isStuff(chooseValue)) {
            return StringUtils.equals(this.specialStuff, chooseValue);
        }
        return false;
    }

    /**
     * A value of neither kind leaves the state unchanged, while re-picking the current value still
     * raises the count.
     */
    public void chooseValue(String chooseValue) {
        if (SpecialIcons.isAnimal(chooseValue)) {
            this.specialAnimal = chooseValue;
            this.animalChooseCount++;
            return;
        } else if (SpecialIcons.isStuff(chooseValue)) {
            this.specialStuff = chooseValue;
            this.stuffChooseCount++;
            return;
        }
    }

    public String toAnimalChooseDisplay(boolean isEnd, Locale locale) {
        if (StringUtils.isBlank(this.specialAnimal)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        } else {
            // isEnd drops the check-mark prefix that is shown while the choice is still open.
            return isEnd ? this.specialAnimal + "『" + SpecialIcons.getIcon(this.specialAnimal) + "』"
                    : "✅ " + this.specialAnimal + "『" + SpecialIcons.getIcon(this.specialAnimal) + "』";
        }
    }

    public String toStuffChooseDisplay(boolean isEnd, Locale locale) {
        if (StringUtils.isBlank(this.specialStuff)) {
            return "🕒 " + I18nUtils.getMessage(LanCode.NOT_SELECTED, locale);
        } else {
            return isEnd ? this.specialStuff + "『" + SpecialIcons.getIcon(this.specialStuff) + "』"
                    : "✅ " + this.specialStuff + "『" + SpecialIcons.getIcon(this.specialStuff) + "』";
        }
    }

    public void calculate(YbYsGameExtra ybYsGameExtra) {
        // With no pick at all, the status is REVERT and the whole bet is recorded as
        // moneyTransfer.
        if (this.isNotChoose()) {
            this.resultStatus = YcResultStatus.REVERT;
            this.moneyTransfer = bet;
            return;
        }
        Pair<Integer, Integer> multi = ybYsGameExtra.calculateMulti(this.specialAnimal, this.specialStuff);

        this.multiForAnimal = multi.getLeft();
        this.multiForStuff = multi.getRight();
        // Picks that hit nothing give LOSE, again with the full bet as moneyTransfer.
        if (this.multiForAnimal + this.multiForStuff == 0) {
            this.resultStatus = YcResultStatus.LOSE;
            this.moneyTransfer = bet;
            return;
        }

        // For example, bet 100 with both sides picked, animal multiplier 14 and thing multiplier
        // 0: each side stakes 50, the animal side gives 50 × 14 = 700, which is passed to
        // discountMoney with rate 0.05 and its left part is added, and the thing side adds the
        // discounted form of 0.
        this.resultStatus = YcResultStatus.WIN;
        this.moneyTransfer = "0";
        // Each side is added only when it was picked, so a lone pick stakes the whole bet on its
        // own multiplier.
        if (this.isChooseAnimal()) {
            this.moneyTransfer = MoneyUtils.add(this.moneyTransfer, MoneyUtils
                    .discountMoney(
                            MoneyUtils.multiplyInt(this.getBetOnAnimal(), String.valueOf(this.multiForAnimal)), "0.05")
                    .getLeft());
        }

        if (this.isChooseStuff()) {
            this.moneyTransfer = MoneyUtils.add(this.moneyTransfer, MoneyUtils
                    .discountMoney(MoneyUtils.multiplyInt(this.getBetOnStuff(), String.valueOf(this.multiForStuff)),
                            "0.05")
                    .getLeft());
        }
    }

    /**
     * The limit is checked for the kind of the incoming value, and a value of neither kind is
     * never over the limit.
     */
    public boolean isChooseOverThree(String chooseValue) {
        if (SpecialIcons.isAnimal(chooseValue)) {
            return this.getAnimalChooseCount() >= 3;
        } else if (SpecialIcons.isStuff(chooseValue)) {
            return this.getStuffChooseCount() >= 3;
        }
        return false;
    }
}
