/*
 * Keeps one slot round's state: the three payline icons, the bet, the computed outcome, and a list
 * of round ids shared from round to round. init starts the first round. initNext builds the next
 * one, carrying the bet and the previous grid and passing on the same history list. calculate must
 * run after the bet is set; it fills winType, multi, winMoney and resultStatus, which the display
 * methods then read. revert replaces the outcome with winType 3.
 */
package com.brabevia.game_bot.games.entity.slot;

import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.SlotIconUtils;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

@Data
@EqualsAndHashCode(callSuper = false)
public class SlotGameExtra extends JsonFy {
    /**
     * The middle row of three icons, drawn at random when the object is created; only this row
     * decides the outcome.
     */
    private List<String> currentResults;

    /**
     * initNext hands this same list instance to the next round, so an id added through either
     * object appears in both.
     */
    private List<String> historyUuids;

    private String bet;

    private String winMoney;

    private String multi;

    /**
     * Set by calculate or revert: 1 and 2 are wins, 3 is a revert, and any other value is a loss.
     */
    private int winType;

    private YcResultStatus resultStatus;

    /**
     * The full grid of the previous round, shown before this round spins.
     */
    private List<List<String>> lastResults;



    public static SlotGameExtra init(){
        SlotGameExtra slotGameExtra = new SlotGameExtra();
        slotGameExtra.setCurrentResults(SlotIconUtils.randomGetThree());
        slotGameExtra.setHistoryUuids(new ArrayList<>());
        return slotGameExtra;
    }

    /**
     * Adds newUuid to this object's history before sharing that history. The new round has no
     * outcome until calculate runs on it.
     */
    public SlotGameExtra initNext(String newUuid, List<List<String>> lastResults){
        SlotGameExtra slotGameExtra = new SlotGameExtra();
        slotGameExtra.setCurrentResults(SlotIconUtils.randomGetThree());
        this.historyUuids.add(newUuid);
        slotGameExtra.setHistoryUuids(this.historyUuids);
        slotGameExtra.setLastResults(lastResults);
        slotGameExtra.setBet(this.bet);
        return slotGameExtra;
    }

    /**
     * Ignores an id that is already present, so the history holds no duplicates.
     */
    public void addUuid(String uuid){
        if (this.historyUuids.contains(uuid)){
            return;
        }
        this.historyUuids.add(uuid);
    }

    /**
     * Returns the live list, so changes made by the caller change this history.
     */
    public List<String> listAllFinishedUuid(){
        return this.historyUuids;
    }

    /**
     * Returns every id except the last one; for [a, b, c] it returns [a, b], and a single id gives
     * an empty list.
     */
    public List<String> listFinishedUuid(){
        if (CollectionUtils.isEmpty(this.historyUuids)){
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();

        for (int i = 0; i < this.historyUuids.size() - 1; i++){
            result.add(this.historyUuids.get(i));
        }

        return result;

    }

    /**
     * Like listFinishedUuid(), but also appends extraUuid when it is absent. Here historyUuids
     * must not be null.
     */
    public List<String> listFinishedUuid(String extraUuid){
        List<String> result = new ArrayList<>();

        for (int i = 0; i < this.historyUuids.size() - 1; i++){
            result.add(this.historyUuids.get(i));
        }

        if (!result.contains(extraUuid)){
            result.add(extraUuid);
        }

        return result;
    }

    /**
     * Puts the current row in the middle of two random rows, so the outer rows differ on every
     * call.
     */
    public List<List<String>> buildCurrentFullResults(){
        List<List<String>> result = new ArrayList<>();
        result.add(SlotIconUtils.randomGetThree());
        result.add(this.currentResults);
        result.add(SlotIconUtils.randomGetThree());
        return result;

    }
    /**
     * The result holds the same list instance, not a copy.
     */
    public SlotResultExtra generateSlotResult(){
        SlotResultExtra resultExtra = new SlotResultExtra();
        resultExtra.setCurrentResults(this.currentResults);
        return resultExtra;
    }

    public void calculate(){
        // The left value is the win type, and the right value is passed on to getWinMulti. With a
        // bet of 10 and a multiplier of 5, winMoney becomes their product, 50, via MoneyUtils.
        Pair<Integer, String> result = SlotIconUtils.result(this.currentResults);
        this.winType = result.getLeft();
        if (2 == result.getLeft()){
            this.resultStatus = YcResultStatus.WIN;
            this.multi = SlotIconUtils.getWinMulti(this.winType, result.getRight());
            this.winMoney = MoneyUtils.multiplyDecimal(this.bet, this.multi);
            return;
        } else if (1 == result.getLeft()) {
            this.resultStatus = YcResultStatus.WIN;
            this.multi = SlotIconUtils.getWinMulti(this.winType, result.getRight());
            this.winMoney = MoneyUtils.multiplyDecimal(this.bet, this.multi);
            return;
        }
        // Every other type, including 0, is a loss with a zero multiplier and zero winnings;
        // winType keeps the value that was returned.
        this.multi = "0";
        this.winMoney = "0";
        this.resultStatus = YcResultStatus.LOSE;

    }

    /**
     * Draws a whole new random grid for the spinning display, unrelated to currentResults.
     */
    public String geRandomDisplay(){
        return SlotIconUtils.generateSlotIconOnRunning(SlotIconUtils.randomGetAll());
    }

    public String getLastResultsDisplay(){
        // With no previous grid, the starting layout is shown instead.
        if (CollectionUtils.isEmpty(this.lastResults)){
            return SlotIconUtils.generateSlotIconInit();
        }
        return SlotIconUtils.generateSlotIcon(this.lastResults);
    }

    public boolean isWin(){
        return this.resultStatus == YcResultStatus.WIN;
    }

    /**
     * For count 3, the round-number template is filled with 3, followed by this round's result
     * line and a dashed separator.
     */
    public String buildEachRoundDisplay(int count, Locale locale){
        return "『" + String.format(I18nUtils.getMessage(LanCode.ROUND_NUMBER, locale), count) + "』：\n"+ buildCurrentResultDisplay(locale)+ "\n" +
                "-------";
    }

    /**
     * Types 1 and 2 use different templates, each showing the winning icon, the multiplier and the
     * formatted winnings. Type 3 shows the bet being returned, and any other type shows the bet as
     * lost.
     */
    private String buildCurrentResultDisplay(Locale locale){
        if(this.winType == 1){
            String winIcon = SlotIconUtils.getWinIcon(this.currentResults);
            String formattedMoney = MoneyUtils.formatMoney(this.winMoney);
            return String.format(I18nUtils.getMessage(LanCode.SMALL_WIN_FORMAT, locale), winIcon, this.multi, formattedMoney);
        }else if (this.winType == 2){
            String winIcon = SlotIconUtils.getWinIcon(this.currentResults);
            String formattedMoney = MoneyUtils.formatMoney(this.winMoney);
            return String.format(I18nUtils.getMessage(LanCode.BIG_WIN_FORMAT, locale), winIcon, this.multi, formattedMoney);
        }else if (this.winType == 3)
            return String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.bet)));
        return String.format(I18nUtils. getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale), MoneyUtils. formatMoney(this.bet));
    }

    /**
     * Leaves multi and winMoney as calculate set them; the type 3 display reads only the bet.
     */
    public void revert(){
        this.winType = 3;
        this.resultStatus = YcResultStatus.REVERT;
    }


    /**
     * After revert, both isWin and isLose return false.
     */
    public boolean isLose(){
        return this.resultStatus == YcResultStatus.LOSE;
    }

}
