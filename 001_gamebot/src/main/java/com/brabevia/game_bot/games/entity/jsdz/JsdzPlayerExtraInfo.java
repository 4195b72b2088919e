/*
 * Tracks one player's round: init deals two cards from the shared pool and records the bet,
 * addNewPoker adds up to three extra cards one at a time, and doubleBet raises the stake. judge
 * compares the finished five-card hand against the host's through DzPokerComparator and stores a
 * ResultSummary. The money and result getters read that summary, so judge must run before them.
 * multiMap supplies the payout multiplier for the player's hand type on a win.
 */
package com.brabevia.game_bot.games.entity.jsdz;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.DzPokerComparator;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

/**
 * 玩家游戏额外信息
 *
 */
@Data
public class JsdzPlayerExtraInfo extends JsonFy {

    /**
     * Payout multiplier per hand type, stored as decimal strings so it can feed MoneyUtils
     * directly; a hand type that is not a key here gives null from get.
     */
    public static final Map<String,String> multiMap = new HashMap<String, String>(){
        {
            put("皇家同花顺","1000");
            put("同花顺","100");
            put("四条","50");
            put("葫芦","15");
            put("同花","10");
            put("顺子","5");
            put("三条","3");
            put("两对","2");
            put("对子","1");
            put("高牌","1");
            put("无效牌型","1");

        }
    };

    private List<String> yourPokers;

    private List<String> extraPokers;

    private String bet;

    /**
     * doubleBet sets these flags for a times value of 2 or 4 respectively; the bet itself is
     * raised in either case.
     */
    private boolean isDoubled = false;
    private boolean isSuperDoubled = false;

    private ResultSummary resultSummary;

    /**
     * Deals up to two cards from the pool, skipping null draws; extraPokers stays null until the
     * first addNewPoker call.
     */
    public static JsdzPlayerExtraInfo init(JsdzGameExtraInfo jsdzGameExtraInfo,String bet) {

        JsdzPlayerExtraInfo jsdzPlayerExtraInfo = new JsdzPlayerExtraInfo();
        jsdzPlayerExtraInfo.yourPokers = new ArrayList<>();
        String oneCard = jsdzGameExtraInfo.retrieveCard();
        if (oneCard != null) {
            jsdzPlayerExtraInfo.yourPokers.add(oneCard);
        }
        if ((oneCard = jsdzGameExtraInfo.retrieveCard()) != null) {
            jsdzPlayerExtraInfo.yourPokers.add(oneCard);
        }

        jsdzPlayerExtraInfo.bet = bet;

        return jsdzPlayerExtraInfo;
    }

    public String toChooseDisplay(Locale locale){
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if(CollectionUtils.isNotEmpty(extraPokers)){
            strings.addAll(extraPokers);
        }
        String collect = strings.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
        // Fewer than three extra cards means the draw is still open, so a waiting tag is shown;
        // three extra cards mark the hand complete.
        if (CollectionUtils.isEmpty(extraPokers) || extraPokers.size() < 3) {
            collect = collect + " " + "<b>『 ⏱ " + I18nUtils.getMessage(LanCode.READY_TO_DRAW,locale) + " 』</b>";
        } else {
            collect = collect + " " + "<b>『 " + I18nUtils.getMessage(LanCode.COMPLETED_HAND,locale) + " ✅ 』</b>";
        }
        return collect;
    }

    /**
     * Uses the same card listing as toChooseDisplay, but only an unfinished hand gets a tag, which
     * warns that it is incomplete; a full hand shows its cards alone.
     */
    public String toEndDisplay(Locale locale){
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if(CollectionUtils.isNotEmpty(extraPokers)){
            strings.addAll(extraPokers);
        }
        String collect = strings.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
        if (CollectionUtils.isEmpty(extraPokers) || extraPokers.size() < 3) {
            collect = collect + " " + "<b>『 " + I18nUtils.getMessage(LanCode.INCOMPLETE_HAND,locale) + " ⚠ \ufe0f』</b>";
        }
        return collect;
    }


    /**
     * Evaluates whatever cards are held, so before all extra cards are drawn the result is the
     * type of a partial hand.
     */
    public String toPokerType(){
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if(CollectionUtils.isNotEmpty(extraPokers)){
            strings.addAll(extraPokers);
        }
       return DzPokerComparator.evaluateHand(strings.stream().map(Card::of).collect(Collectors.toList()));
    }

    /**
     * translateType turns the raw type string into a message key, which is then localized.
     */
    public String toPokerType(Locale locale){
        return I18nUtils.getMessage(DzPokerComparator.translateType(toPokerType()),locale);
    }

    /**
     * Serializes a two-element JSON array of yourPokers then extraPokers, and the second element
     * is null before any extra card is drawn.
     */
    public String toChoose(){
        return  GsonUtils.toJsonString(Lists.newArrayList(yourPokers,extraPokers));
    }



    /**
     * A hand counts as finished only with exactly two own cards and three extra cards; judge
     * scores any other state as a loss.
     */
    public boolean isStop(){
        return yourPokers.size() == 2 && CollectionUtils.isNotEmpty(extraPokers) && extraPokers.size() == 3;
    }

    /**
     * True right after init when both cards were dealt and no extra card has been drawn yet.
     */
    public boolean isCurrentTwoCard(){
        return  yourPokers.size() == 2 && CollectionUtils.isEmpty(extraPokers);
    }

    /**
     * The extra stake is combined with the bet through MoneyUtils.add, so the caller computes
     * newAddBetCash2Use; times 2 sets isDoubled, times 4 sets isSuperDoubled, and any other value
     * sets neither.
     */
    public void doubleBet(String newAddBetCash2Use,int times){
        this.bet = MoneyUtils.add(this.bet,newAddBetCash2Use);

        if(times == 2 ){
            this.isDoubled = true;
        }else if(times == 4){
            this.isSuperDoubled = true;
        }
    }

    /**
     * The list is created lazily, and the size check runs after the add, so a fourth card is
     * appended before IllegalArgumentException is thrown.
     */
    public void addNewPoker(String newPoker){
        if(extraPokers == null){
            extraPokers = new ArrayList<>();
        }
        extraPokers.add(newPoker);
        Preconditions.checkArgument(extraPokers.size() <= 3,"impossible size of extra poker");
    }


    /**
     * Parses the multiplier for the current hand type; a type missing from multiMap makes get
     * return null and parseDouble throw.
     */
    public Double toPokerMulti(){
        String pokerType = toPokerType();
        return Double.parseDouble(multiMap.get(pokerType));
    }


    /**
     * Each call starts a fresh summary holding the bet and a win of 0. An unfinished hand loses
     * without any comparison, equal hands revert, and a higher hand wins bet times its type's
     * multiplier; for example, a bet of 10 with a multiplier of 15 gives a win of 150. A lower
     * hand loses.
     */
    public void judge(JsdzHostExtraInfo hostExtraInfo){
        this.resultSummary = new ResultSummary();
        resultSummary.setBet(bet);
        resultSummary.setWin("0");
        if(!isStop()){
            resultSummary.setResultStatus(YcResultStatus.LOSE);
            return;
        }
        // A positive result means the player's hand ranks above the host's, and zero means the two
        // rank equal.
        int compare = DzPokerComparator.compareHands(getAllPokers(), hostExtraInfo.getAllPokers());
        if(compare == 0){
            resultSummary.setResultStatus(YcResultStatus.REVERT);
            return;
        }
        if(compare > 0){
            resultSummary.setResultStatus(YcResultStatus.WIN);
            String pokerType = toPokerType();
            resultSummary.setWin(MoneyUtils.multiplyDecimal(bet,multiMap.get(pokerType)));
            return;
        }

        resultSummary.setResultStatus(YcResultStatus.LOSE);
    }

    public List<Card> getAllPokers(){
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if(CollectionUtils.isNotEmpty(extraPokers)){
            strings.addAll(extraPokers);
        }
        return strings.stream().map(Card::of).collect(Collectors.toList());
    }


    /**
     * Returns the multiplier string for the current hand type, or null when that type is not in
     * multiMap.
     */
    public String getMultiRate(){
        return multiMap.get(toPokerType());
    }


    /**
     * These getters read the summary that judge stores; before judge runs, resultSummary is null
     * and the call fails.
     */
    public String getUserMoneyBack(){
        return resultSummary.getUserMoneyBack();
    }

    public String getUserMoneyTransfer(){
        return resultSummary.getUserMoneyTransfer();
    }


    public String getBotMoneyTransfer(){
        return resultSummary.getBotMoneyTransfer();
    }

    public YcResultStatus getResult(){
        return getResultSummary().getResultStatus();
    }

    public String getWin(){
        return getResultSummary().getWin();
    }

    /**
     * Holds the money outcome of one judge call: bet is the stake, and win is the profit alone,
     * which stays 0 unless the player wins.
     */
    @Data
    private static class ResultSummary{
        private String bet;

        private String win;

        private YcResultStatus resultStatus;


        /**
         * Returns the amount given back to the player: the stake on a tie, the stake plus the win
         * on a win, and 0 on a loss.
         */
        public String getUserMoneyBack(){
            String  moneyBack = "0";
            if(resultStatus == YcResultStatus.REVERT){
                moneyBack =  bet;
            }
            if(resultStatus == YcResultStatus.WIN){
               moneyBack = MoneyUtils.add(bet,win);
            }
            return moneyBack;
        }

        /**
         * Matches getUserMoneyBack except that a loss also yields the bet, so every settled status
         * moves money; a status that is still null gives 0.
         */
        public String getUserMoneyTransfer(){

             String  moneyTransfer = "0";

             if(resultStatus == YcResultStatus.REVERT){
                 moneyTransfer =  bet;
             }

             if(resultStatus == YcResultStatus.WIN){
                 moneyTransfer = MoneyUtils.add(bet,win);
             }

             if(resultStatus == YcResultStatus.LOSE){
                 moneyTransfer =  bet;
             }

            return moneyTransfer;
        }


        /**
         * On a win the bot's side is the win with a "-" prefix, so win must be a non-negative
         * string; on a loss it is the bet, and on a tie it is 0.
         */
        public String getBotMoneyTransfer(){
            String moneyTransfer2Bot = "0";
            if(resultStatus == YcResultStatus.WIN){
                moneyTransfer2Bot = "-" + win;
            }
            if(resultStatus == YcResultStatus.LOSE){
                moneyTransfer2Bot = bet;
            }
            return moneyTransfer2Bot;
        }
    }
}
