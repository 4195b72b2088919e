/*
 * Tracks one player's cards and stake in a hand against the host, then settles it. init deals two
 * cards from the game info, addNewPoker adds up to three more, and isStop turns true once two plus
 * three cards are held. judge compares the five cards with the host's and stores a ResultSummary
 * whose win is the stake times the hand-type multiplier. The money and result getters read that
 * summary, so judge must run before them. The display methods render the cards as HTML-tagged
 * text.
 */
package com.brabevia.game_bot.games.entity.jsdz;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.DzPokerComparator;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

@Data
public class JsdzPlayerExtraInfo extends JsonFy {

    /**
     * Keyed by the hand name that DzPokerComparator.evaluateHand returns; values are decimal
     * strings so MoneyUtils can multiply them with the stake.
     */
    private static final Map<String, String> multiMap = new HashMap<String, String>() {
        //倍率硬编码
        {
            put("皇家同花顺", "2000");
            put("同花顺", "1000");
            put("四条", "300");
            put("葫芦", "30");
            put("同花", "15");
            put("顺子", "7");
            put("三条", "3");
            put("两对", "1.5");
            put("对子", "1");
            put("高牌", "0.5");
        }
    };

    private List<String> yourPokers;

    private List<String> extraPokers;

    private String bet;//包含加倍后

    /**
     * Set only by doubleBet: a times value of 2 sets this flag and 4 sets isSuperDoubled; any
     * other value changes neither.
     */
    private boolean isDoubled = false;

    private boolean isSuperDoubled = false;

    private ResultSummary resultSummary;

    /**
     * Takes two cards from the shared game info, so each call consumes two cards from that game's
     * supply; extraPokers stays null until addNewPoker runs.
     */
    public static JsdzPlayerExtraInfo init(JsdzGameExtraInfo jsdzGameExtraInfo, String bet) {

        JsdzPlayerExtraInfo jsdzPlayerExtraInfo = new JsdzPlayerExtraInfo();
        jsdzPlayerExtraInfo.setYourPokers(new ArrayList<>());
        jsdzPlayerExtraInfo.getYourPokers().add(jsdzGameExtraInfo.retrieveCard());
        jsdzPlayerExtraInfo.getYourPokers().add(jsdzGameExtraInfo.retrieveCard());
        jsdzPlayerExtraInfo.setBet(bet);
        return jsdzPlayerExtraInfo;
    }

    public String toChooseDisplay() {
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)) {
            strings.addAll(extraPokers);
        }
        String collect = strings.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
        // Fewer than three extra cards means the hand is still drawing; three marks it complete.
        if (CollectionUtils.isEmpty(extraPokers) || extraPokers.size() < 3) {
            collect = collect + " <b>[⏱待取牌]</b>";
        } else {
            collect = collect + " <b>[成牌✅]</b>";
        }
        return collect;
    }

    /**
     * Same card list as toChooseDisplay, but a finished hand gets no tag and only an incomplete
     * one is flagged.
     */
    public String toEndDisplay() {
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)) {
            strings.addAll(extraPokers);
        }
        String collect = strings.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
        if (CollectionUtils.isEmpty(extraPokers) || extraPokers.size() < 3) {
            collect = collect + " <b>[未成牌⚠️]</b>";
        }
        return collect;

    }
    /**
     * Throws IllegalArgumentException unless exactly two own and three extra cards are held, so
     * call it only after isStop is true.
     */
    public String toPokerType() {
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)) {
            strings.addAll(extraPokers);
        }

        //玩家必须5张，不足则报错
        Preconditions.checkArgument(strings.size() == 5, "poker size should be 5");

        return DzPokerComparator.evaluateHand(strings.stream().map(Card::of).collect(Collectors.toList()));

    }

    /**
     * Serialises both lists as a two-element JSON array; extraPokers may be null at this point.
     */
    public String toChoose() {
        return GsonUtils.toJsonString(Lists.newArrayList(yourPokers, extraPokers));
    }

    /**
     * True only for the finished 2+3 hand; judge uses it to decide whether to compare at all.
     */
    public boolean isStop() {

        return yourPokers.size() == 2 && CollectionUtils.isNotEmpty(extraPokers) && extraPokers.size() == 3;
    }

    public boolean isCurrentTwoCard() {
        return yourPokers.size() == 2 && CollectionUtils.isEmpty(extraPokers);


    }

    /**
     * Adds the extra cash to the existing stake, e.g. bet "10" plus "10" gives "20" with times 2.
     */
    public void doubleBet(String newAddBetCash2Use, int times) {
        this.bet = MoneyUtils.add(bet, newAddBetCash2Use);
        if (times == 2) {
            isDoubled = true;
        } else if (times == 4) {
            isSuperDoubled = true;
        }
    }

    public void addNewPoker(String newPoker) {
        if (extraPokers == null) {
            extraPokers = new ArrayList<>();
        }
        extraPokers.add(newPoker);

        // The card is appended before the check, so a fourth card stays in the list when the
        // exception is thrown.
        Preconditions.checkArgument(extraPokers.size() <= 3, "impossible size of extra poker");
    }

    /**
     * Rebuilds the summary on every call, starting from a win of "0" so refunds and losses carry
     * no payout.
     */
    public void judge(JsdzHostExtraInfo hostExtraInfo) {

        resultSummary = new ResultSummary();
        resultSummary.setBet(bet);
        resultSummary.setWin("0");

        // An unfinished hand is refunded without comparing against the host.
        if (!isStop()) {
            resultSummary.setResultStatus(YcResultStatus.REVERT);
            return;//没停牌不进行比大小
        }

        // Positive means the player's five cards beat the host's, zero a tie, negative a loss.
        int compare = DzPokerComparator.compareHands(getAllPokers(), hostExtraInfo.getAllPokers());
        if (compare == 0) {
            resultSummary.setResultStatus(YcResultStatus.REVERT);

        } else if (compare > 0) {
            resultSummary.setResultStatus(YcResultStatus.WIN);
            String pokerType = toPokerType();
            // Example: stake "10" with a hand whose rate is "1.5" gives win "15"; the stake itself
            // is returned separately through getUserMoneyBack.
            resultSummary.setWin(MoneyUtils.multiplyDecimal(bet, multiMap.get(pokerType)));
        } else {
            resultSummary.setResultStatus(YcResultStatus.LOSE);
        }

    }

    public List<Card> getAllPokers() {
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)) {
            strings.addAll(extraPokers);
        }
        return strings.stream().map(Card::of).collect(Collectors.toList());
    }

    /**
     * Also requires a complete five-card hand, because toPokerType enforces that.
     */
    public String getMultiRate() {
        return multiMap.get(toPokerType());
    }

    /**
     * Throws NullPointerException if judge has not run, since resultSummary is still null.
     */
    public String getUserMoneyBack() {
        return resultSummary.getUserMoneyBack();
    }

    public String getUserMoneyTransfer() {
        return resultSummary.getUserMoneyTransfer();
    }

    public String getBotMoneyTransfer() {
        return resultSummary.getBotMoneyTransfer();
    }

    public YcResultStatus getResult() {
        return getResultSummary().getResultStatus();
    }

    public String getWin() {
        return getResultSummary().getWin();
    }

    /**
     * 仅供内部使用
     */
    @Data
    private static class ResultSummary {
        private String bet;
        private String win;
        private YcResultStatus resultStatus;

        /**
         * A positive win is shown as a gain; otherwise the absolute value is shown struck through
         * with a minus sign.
         */
        public String getWinDisplay() {
            String win = getWin();
            if(MoneyUtils.isBigThan(win, "0")){
                return "<b>赢：</b>+$"+MoneyUtils.formatMoney(this.win);
            }
            return "<del>-$"+MoneyUtils.formatMoney(MoneyUtils.toAbsolute(win))+"</del>";
        }

        /**
         * Refund returns the stake and a win returns stake plus win, e.g. 10 + 15 = 25; a loss
         * returns "0".
         */
        public String getUserMoneyBack() {
            String moneyBack = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyBack = bet;
            }
            if (resultStatus == YcResultStatus.WIN) {
                moneyBack = MoneyUtils.add(bet, win);
            }
            return moneyBack;
        }

        //退还和输时为下注额，赢时为下注额加赢得金额
        public String getUserMoneyTransfer() {

            // Example with stake "10": a refund or loss gives "10", and a win of "15" gives "25".
            String moneyTransfer = "0";

            if (resultStatus == YcResultStatus.REVERT) {
                moneyTransfer = bet;
            }
            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer = MoneyUtils.add(bet, win);
            }
            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer = bet;
            }

            return moneyTransfer;

        }

        //负数代表庄家赔付给用户（用户赢），正数代表用户的下注转给庄家（用户输）
        public String getBotMoneyTransfer() {

            // A refund leaves "0" since no money changes hands with the bot.
            String moneyTransfer2Bot = "0";

            if (resultStatus == YcResultStatus.WIN) {
                // The minus sign is prefixed to the text, so a win of "15" becomes "-15".
                moneyTransfer2Bot = "-" + win;
            }
            if (resultStatus == YcResultStatus.LOSE) {
                moneyTransfer2Bot = bet;
            }

            return moneyTransfer2Bot;

        }

    }


}
