/*
 * Tracks one player's blackjack hands through a round: dealing two cards from the shared deck,
 * optional insurance, an optional split into a second hand, hits, doubles and stands, then
 * settlement against the host's hand. Hand one is always played first; getNewPoker,
 * doubleBetAddPoker, getCurrentPokerBetCash and stopCard each test stopOne before stopTwo, so play
 * moves to hand two only once hand one is stopped. Cards are drawn through retrievePoker on the
 * game's TwentyOneGameExtraInfo. judge fills the per-hand ResultSummary objects, and toEndDisplay
 * and the calculate methods read them, so judge must run first. Money is held as decimal strings
 * and handled only through MoneyUtils.
 */
package com.brabevia.game_bot.games.entity.twentyone;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.TwentyOneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TwentyOnePlayerExtraInfo extends JsonFy {

    /**
     * Markers that buildOneChooseDisplay appends after a hand: bust, blackjack and five-card hand,
     * plus a bell for a stopped hand.
     */
    private static String boomIcon = "💣";
    private static String bjIcon = "🤡";
    private static String fiveIcon = "🐲";
    private static String lingdangIcon = "🔔";
    /**
     * Labels that count as ten for pairing. isPokerOneTwoCardSame treats any two of them as a pair
     * even when the labels differ, so "10" with "K" may be split.
     */
    private static List<String> tens = new ArrayList<String>() {
        {
            add("10");
            add("J");
            add("Q");
            add("K");
        }
    };

    /**
     * Hand one's cards in draw order. split moves the first of them into hand two.
     */
    private List<String> pokersOne;
    private String betCashOne;
    /**
     * A single insurance flag and stake cover both hands, because judge passes the same
     * isProtected and protectedMoney to each summary. The stake stays "0" while the player is not
     * insured.
     */
    private boolean isProtected = false;
    private String protectedMoney = "0";
    /**
     * Set only by split. Both display methods need this flag and a non-empty pokersTwo before they
     * show hand two.
     */
    private boolean split = false;

    // 标记是否手动停止手牌1
    private boolean stopOne = false;
    /**
     * Stays null until judge runs.
     */
    private ResultSummary pokerOneSummary;

    // 划分左右手
    private List<String> pokersTwo;
    private String betCashTwo;
    private ResultSummary pokerTwoSummary;
    // 标记是否手动停止
    private boolean stopTwo = false;

    /**
     * Deals two cards into hand one. If they already make blackjack the hand is stopped at once,
     * so no hit or double can reach it.
     */
    public static TwentyOnePlayerExtraInfo init(TwentyOneGameExtraInfo extraInfo, String betCash) {
        TwentyOnePlayerExtraInfo twentyOnePlayerExtraInfo = new TwentyOnePlayerExtraInfo();
        twentyOnePlayerExtraInfo.setPokersOne(new ArrayList<>());
        twentyOnePlayerExtraInfo.getPokersOne().add(extraInfo.retrievePoker());
        twentyOnePlayerExtraInfo.getPokersOne().add(extraInfo.retrievePoker());
        if (twentyOnePlayerExtraInfo.isPokerOneBlackJack()) {
            twentyOnePlayerExtraInfo.stopOne = true;
        }
        twentyOnePlayerExtraInfo.betCashOne = betCash;
        return twentyOnePlayerExtraInfo;
    }

    /**
     * Only records the insurance, and no money moves here. Its effect comes in buildSummary, where
     * the stake is either forfeited as a negative protect or paid at twice the stake.
     */
    public void protectPlayer(String halfBetCash) {
        this.isProtected = true;
        this.protectedMoney = halfBetCash;
    }

    /**
     * Moves hand one's first card into a new hand two, then deals one fresh card to each hand, so
     * both hold two cards again; for example [8, 8] becomes [8, x] and [8, y]. A fresh hand that
     * makes blackjack is stopped at once. The blackjack checks throw IllegalArgumentException if
     * either hand is already stopped, so split must come before any stop. Hand two copies hand
     * one's bet, and that extra stake is returned.
     */
    public String split(TwentyOneGameExtraInfo twentyOneGameExtraInfo) {
        String removed = this.pokersOne.remove(0);
        this.pokersTwo = new ArrayList<>();
        this.pokersTwo.add(removed);
        this.pokersOne.add(twentyOneGameExtraInfo.retrievePoker());
        this.pokersTwo.add(twentyOneGameExtraInfo.retrievePoker());
        if (isPokerOneBlackJack()) {
            stopOne = true;
        }
        if (isPokerTwoBlackJack()) {
            stopTwo = true;
        }
        this.betCashTwo = this.betCashOne;
        this.split = true;

        return this.betCashTwo;
    }

    /**
     * True only before any action on the hand: two cards in hand one, not stopped, no second hand
     * and no insurance. A hit, a double, a stand, a split or insurance each makes it false.
     */
    public boolean isInitialState() {
        boolean isTwoPokers = this.pokersOne.size() == 2;
        boolean isNotStopOne = !stopOne;
        boolean twoCardIsEmpty = CollectionUtils.isEmpty(pokersTwo);
        boolean isNotStopTwo = !stopTwo;
        boolean isNotProtected = !isProtected;
        return isTwoPokers && isNotStopOne && twoCardIsEmpty && isNotStopTwo && isNotProtected;
    }

    public boolean isPokerOneTwoCardSame() {
        boolean isTwoPokers = this.pokersOne.size() == 2;
        boolean isNotStopOne = !stopOne;
        // Cards count as a pair if their labels are identical or both are ten-valued. This
        // comparison is evaluated before the size check, so hand one must already hold at least
        // two cards.
        boolean twoCardSame = pokersOne.get(0).equals(pokersOne.get(1)) || (tens.contains(pokersOne.get(0)) && tens.contains(pokersOne.get(1)));
        return twoCardSame && isNotStopOne && isTwoPokers;
    }

    /**
     * When a second hand exists both flags must be set. Otherwise hand one's flag decides alone,
     * and stopTwo is ignored.
     */
    public boolean isAllStop() {
        if (CollectionUtils.isNotEmpty(pokersTwo)) {
            return this.stopOne && stopTwo;
        } else {
            return this.stopOne;
        }
    }

    /**
     * Built like isAllStop but counts cards: each existing hand must have reached at least five.
     */
    public boolean isAllFiveCards() {
        if (CollectionUtils.isNotEmpty(pokersTwo)) {
            return this.pokersOne.size() >= 5 && this.pokersTwo.size() >= 5;
        } else {
            return this.pokersOne.size() >= 5;
        }
    }

    /**
     * Tells whether the hand now in play still has exactly two cards. Hand one is in play until
     * stopped; after that, hand two is in play if it exists and is not stopped.
     */
    public boolean isCurrentTwoCard() {
        if (!isStopOne() && this.pokersOne.size() == 2) {
            return true;
        } else if (isStopOne() && CollectionUtils.isNotEmpty(this.pokersTwo)
                && !isStopTwo() && this.pokersTwo.size() == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stands on the current hand by setting the first unset flag, stopOne before stopTwo. After a
     * split, two calls stand on both hands. Returns false when both flags are already set. stopTwo
     * can be set even with no second hand, and isAllStop then ignores it.
     */
    public boolean stopCard() {
        if (!this.stopOne) {
            this.stopOne = true;
            return true;
        } else if (!this.stopTwo) {
            this.stopTwo = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the round while it is in progress: each hand's cards, total, marker and bet. Returns a
     * waiting placeholder while hand one is null or empty.
     */
    public String toChooseDisplay() {
        if (CollectionUtils.isEmpty(pokersOne)) {
            return "🕒 未选择";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("手牌1：").append(buildOneChooseDisplay(pokersOne, stopOne)).append("\n");
        sb.append("押注：").append("+$" + MoneyUtils.formatMoney(betCashOne)).append("\n");
        if (split && CollectionUtils.isNotEmpty(pokersTwo)) {
            sb.append("\n");
            sb.append("手牌2：").append(buildOneChooseDisplay(pokersTwo, stopTwo)).append("\n");
            sb.append("押注：").append("+$" + MoneyUtils.formatMoney(betCashTwo)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Shows the settlement. It reads pokerOneSummary, and pokerTwoSummary after a split, so judge
     * must have run or these reads throw NullPointerException. The bet label is chosen from the
     * result status.
     */
    public String toEndDisplay() {
        if (CollectionUtils.isEmpty(pokersOne)) {
            return "🕒 未选择";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("手牌1：").append(buildOneChooseDisplay(pokersOne, stopOne)).append("\n");
        if (this.pokerOneSummary.getResultStatus() == YcResultStatus.REVERT) {
            sb.append("押注(<b>回退</b>)：");
        } else if (this.pokerOneSummary.getResultStatus() == YcResultStatus.LOSE) {
            sb.append("押注(<b>输</b>)：");
        } else {
            // 赢
            sb.append("押注(<b>返还</b>)：");
        }
        sb.append(this.pokerOneSummary.getBetDisplay()).append("\n");
        // getProtect turns a blank value into "0", so this line appears only when an insurance
        // amount was settled.
        if (!this.pokerOneSummary.getProtect().equals("0")) {
            sb.append("保险：").append(this.pokerOneSummary.getProtectDisplay()).append("\n");
        }
        // Ties and losses set win to "0", so only a positive win gets a line.
        if (!this.pokerOneSummary.getWin().equals("0") && MoneyUtils.isBigThan(this.pokerOneSummary.getWin(), "0")) {
            sb.append(this.pokerOneSummary.getWinDisplay()).append("\n");
        }
        if (split && CollectionUtils.isNotEmpty(pokersTwo)) {
            sb.append("\n");
            sb.append("手牌2：").append(buildOneChooseDisplay(pokersTwo, stopTwo)).append("\n");
            if (this.pokerTwoSummary.getResultStatus() == YcResultStatus.REVERT) {
                sb.append("押注(<b>回退</b>)：");
            } else if (this.pokerTwoSummary.getResultStatus() == YcResultStatus.LOSE) {
                sb.append("押注(<b>输</b>)：");
            } else {
                // 赢
                sb.append("押注(<b>返还</b>)：");
            }
            sb.append(this.pokerTwoSummary.getBetDisplay()).append("\n");
            if (!this.pokerTwoSummary.getProtect().equals("0")) {
                sb.append("保险：").append(this.pokerTwoSummary.getProtectDisplay()).append("\n");
            }
            if (!this.pokerTwoSummary.getWin().equals("0") && MoneyUtils.isBigThan(this.pokerTwoSummary.getWin(), "0")) {
                sb.append(this.pokerTwoSummary.getWinDisplay()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * The markers exclude each other and are tested in the order bust, blackjack, five-card. A
     * hand matching more than one shows only the first match. Each card is prefixed with the
     * output of PokerGenerator.toDisplayHidePoker.
     */
    private String buildOneChooseDisplay(List<String> pokers, boolean isStop) {
        int points = TwentyOneUtils.calculatePoints(pokers);
        String displayInfo = pokers.stream().map(x -> PokerGenerator.toDisplayHidePoker() + x).collect(Collectors.joining(" "));
        if (TwentyOneUtils.isBlowUp(pokers)) {
            displayInfo += " (" + boomIcon + "爆牌)";
        } else if (TwentyOneUtils.isBlackJack(pokers)) {
            displayInfo += " (" + bjIcon + "黑杰克)";
        } else if (TwentyOneUtils.isFiveCard(pokers)) {
            displayInfo += " (" + fiveIcon + "五小龙)";
        }
        String resultStr = displayInfo + " 总点数：" + points;
        if (isStop) {
            resultStr += " " + lingdangIcon;
        }
        return resultStr;
    }

    public String toChoose() {
        // Serialises the two hands in order, hand one then hand two, as one two-element list
        // through GsonUtils.
        return GsonUtils.toJsonString(Lists.newArrayList(pokersOne, pokersTwo));
    }

    /**
     * Requires exactly two cards and neither hand stopped; otherwise Preconditions throws
     * IllegalArgumentException. It is only called from init and split, on freshly dealt two-card
     * hands.
     */
    private boolean isPokerOneBlackJack() {
        Preconditions.checkArgument(pokersOne.size() == 2, "not size is 2");
        Preconditions.checkArgument(!stopOne, "one pokers not stop");
        Preconditions.checkArgument(!stopTwo, "two pokers not stop");
        return TwentyOneUtils.isBlackJack(pokersOne);
    }

    /**
     * Same guard for hand two, except that stopOne is not checked.
     */
    private boolean isPokerTwoBlackJack() {
        Preconditions.checkArgument(this.pokersTwo.size() == 2, "not size is 2");
        Preconditions.checkArgument(!stopTwo, "two pokers not stop");
        return TwentyOneUtils.isBlackJack(pokersTwo);
    }

    /**
     * Returns the bet of the first hand that is still unstopped with two cards. For example, once
     * hand one is stopped after a split, this returns betCashTwo. Throws RuntimeException when no
     * hand qualifies.
     */
    public String getCurrentPokerBetCash() {
        if (!isStopOne() && this.pokersOne.size() == 2) {
            return this.betCashOne;
        }
        if (!isStopTwo() && CollectionUtils.isNotEmpty(this.pokersTwo) && this.pokersTwo.size() == 2) {
            return this.betCashTwo;
        }
        throw new RuntimeException("cant get current poker bet cash");
    }

    /**
     * Doubles down on the current two-card hand. It deals exactly one card, adds extraBetCash to
     * that hand's bet, and stops the hand; for example, a bet of "100" plus "100" becomes "200".
     * When no hand qualifies it throws before any card is drawn.
     */
    public void doubleBetAddPoker(TwentyOneGameExtraInfo twentyOneGameExtraInfo, String extraBetCash) {
        if (!isStopOne() && this.pokersOne.size() == 2) {
            this.pokersOne.add(twentyOneGameExtraInfo.retrievePoker());
            this.betCashOne = MoneyUtils.add(this.betCashOne, extraBetCash);
            this.stopOne = true;
            return;
        }
        if (!isStopTwo() && CollectionUtils.isNotEmpty(this.pokersTwo) && this.pokersTwo.size() == 2) {
            this.pokersTwo.add(twentyOneGameExtraInfo.retrievePoker());
            this.betCashTwo = MoneyUtils.add(this.betCashTwo, extraBetCash);
            this.stopTwo = true;
            return;
        }
        throw new RuntimeException("cat get current poker from game extra deck pool");
    }

    /**
     * Hit: deals to hand one until it is stopped, then to hand two. A bust or a five-card hand
     * stops that hand automatically; any other hand stays open until stopCard is called. Returns
     * the card that was drawn.
     */
    public String getNewPoker(TwentyOneGameExtraInfo twentyOneGameExtraInfo) {
        if (!isStopOne()) {
            String newPoker = twentyOneGameExtraInfo.retrievePoker();
            this.pokersOne.add(newPoker);
            if (TwentyOneUtils.isBlowUp(pokersOne) || TwentyOneUtils.isFiveCard(pokersOne)) {
                this.stopOne = true;
            }
            return newPoker;
        }
        // Reached only after hand one is stopped. With no second hand, or with both hands stopped,
        // the method throws.
        if (CollectionUtils.isNotEmpty(this.pokersTwo) && !isStopTwo()) {
            String newPoker = twentyOneGameExtraInfo.retrievePoker();
            this.pokersTwo.add(newPoker);
            if (TwentyOneUtils.isBlowUp(pokersTwo) || TwentyOneUtils.isFiveCard(pokersTwo)) {
                this.stopTwo = true;
            }
            return newPoker;
        }

        throw new RuntimeException("cant get extra poker");

    }

    /**
     * Without a split this uses the summary's own getUserMoneyTransfer. After a split it adds both
     * bets and both pure wins; for example, bets 100 and 100 with pure wins 150 and -100 give 250.
     */
    public String calculateTotalUserMoneyTransfer() {
        if (this.pokerTwoSummary == null) {
            return this.pokerOneSummary.getUserMoneyTransfer();
        } else {
            String moneyPureWinOne = this.pokerOneSummary.getMoneyPureWin();
            String moneyPureWinTwo = this.pokerTwoSummary.getMoneyPureWin();
            String add = MoneyUtils.add(moneyPureWinOne, moneyPureWinTwo);
            String betOne = this.pokerOneSummary.getBet();
            String betTwo = this.pokerTwoSummary.getBet();
            return MoneyUtils.add(MoneyUtils.add(betOne, betTwo), add);
        }
    }

    /**
     * Adds the bot amounts of each hand. By the signs set in getBotMoneyTransfer, a positive total
     * is the bot's gain and a negative one its payout.
     */
    public String calculateTotalBotMoneyTransfer() {
        if (this.pokerTwoSummary == null) {
            return this.pokerOneSummary.getBotMoneyTransfer();
        } else {
            String botMoneyWinOne = this.pokerOneSummary.getBotMoneyTransfer();
            String botMoneyWinTwo = this.pokerTwoSummary.getBotMoneyTransfer();
            return MoneyUtils.add(botMoneyWinOne, botMoneyWinTwo);
        }
    }

    /**
     * Combines the two hands' results. Equal results pass through, and a REVERT defers to the
     * other hand. Only WIN with LOSE, in either order, reaches the last branch, where the sum of
     * pure wins decides: 150 and -100 give 50, so WIN, and a sum equal to the string "0" gives
     * REVERT.
     */
    public YcResultStatus calculateTotalResult() {
        if (this.pokerTwoSummary == null) {
            return this.pokerOneSummary.resultStatus;
        }
        YcResultStatus resultStatusOne = pokerOneSummary.resultStatus;
        YcResultStatus resultStatusTwo = pokerTwoSummary.resultStatus;

        String moneyPureWinOne = this.pokerOneSummary.getMoneyPureWin();
        String moneyPureWinTwo = this.pokerTwoSummary.getMoneyPureWin();
        String add = MoneyUtils.add(moneyPureWinOne, moneyPureWinTwo);


        if (resultStatusOne == YcResultStatus.WIN && resultStatusTwo == YcResultStatus.WIN) {
            return YcResultStatus.WIN;
        } else if (resultStatusOne == YcResultStatus.REVERT && resultStatusTwo == YcResultStatus.REVERT) {
            return YcResultStatus.REVERT;
        } else if (resultStatusOne == YcResultStatus.WIN && resultStatusTwo == YcResultStatus.REVERT) {
            return YcResultStatus.WIN;
        } else if (resultStatusOne == YcResultStatus.REVERT && resultStatusTwo == YcResultStatus.WIN) {
            return YcResultStatus.WIN;
        } else if (resultStatusOne == YcResultStatus.LOSE && resultStatusTwo == YcResultStatus.LOSE) {
            return YcResultStatus.LOSE;
        } else if (resultStatusOne == YcResultStatus.LOSE && resultStatusTwo == YcResultStatus.REVERT) {
            return YcResultStatus.LOSE;
        } else if (resultStatusOne == YcResultStatus.REVERT && resultStatusTwo == YcResultStatus.LOSE) {
            return YcResultStatus.LOSE;
        } else {
            if (add.equals("0")) {
                return YcResultStatus.REVERT;
            } else if (MoneyUtils.isBigThan(add, "0")) {
                return YcResultStatus.WIN;
            } else {
                return YcResultStatus.LOSE;
            }
        }
    }

    /**
     * Sums what is paid back to the user on each hand. Without hand two only hand one counts.
     */
    public String getUserMoneyBack() {
        String moneyBack = this.pokerOneSummary.getUserMoneyBack();
        if (this.pokerTwoSummary != null) {
            String userMoneyBack2 = this.pokerTwoSummary.getUserMoneyBack();
            moneyBack = MoneyUtils.add(moneyBack, userMoneyBack2);
        }
        return moneyBack;
    }

    /**
     * Settles each existing hand against the host's first hand and stores the summaries that the
     * display and calculate methods read. The second summary is built only when hand two exists,
     * which is what the calculate methods test through null.
     */
    public void judge(TwentyOneHostExtraInfo hostExtraInfo) {
        this.pokerOneSummary = buildSummary(this.pokersOne, this.betCashOne, this.isProtected, this.protectedMoney, hostExtraInfo);
        if (CollectionUtils.isNotEmpty(this.pokersTwo)) {
            this.pokerTwoSummary = buildSummary(this.pokersTwo, this.betCashTwo, this.isProtected, this.protectedMoney, hostExtraInfo);
        }

    }

    // 游戏结束时结算口袋
    private ResultSummary buildSummary(List<String> pokersOne, String betCashOne, boolean isProtected, String protectedMoney, TwentyOneHostExtraInfo hostExtraInfo) {
        // As the branches below treat it, zero means a tie, a positive value means the player
        // wins, and anything else is a loss.
        int compare = TwentyOneUtils.compare(pokersOne, hostExtraInfo.getPokersOne());
        ResultSummary summary = new ResultSummary();
        summary.setBet(betCashOne);

        // 先看押金收益/损失
        // 和庄家点数相同
        if (compare == 0) {
            // On a tie the bet comes back but an insurance stake is forfeited, stored as a
            // negative protect.
            if (isProtected) {
                summary.setProtect("-" + protectedMoney);
            }
            summary.setWin("0");
            summary.setResultStatus(YcResultStatus.REVERT);
        } else if (compare > 0) {
            // The payout is bet times the multiplier from TwentyOneUtils.getMulti; for a
            // multiplier of 1.5, a bet of "100" wins "150".
            String multi = TwentyOneUtils.getMulti(pokersOne);
            if (isProtected) {
                summary.setProtect("-" + protectedMoney);
            }
            String winMoney = MoneyUtils.multiplyDecimal(betCashOne, multi);
            summary.setWin(winMoney);
            summary.setResultStatus(YcResultStatus.WIN);

        } else {
            // 庄家明牌为A且黑杰克时保险赔付两倍
            if (hostExtraInfo.isPotentialAcePoker() && hostExtraInfo.isBlackJack()) {
                if (isProtected) {
                    summary.setProtect(MoneyUtils.multiplyInt(protectedMoney, "2"));
                }
            } else {
                if (isProtected) {
                    summary.setProtect("-" + protectedMoney);
                }
            }
            summary.setWin("0");
            summary.setResultStatus(YcResultStatus.LOSE);
        }

        return summary;
    }

    public List<String> getPokersOne() {
        return this.pokersOne;
    }

    public String getBetCashOne() {
        return this.betCashOne;
    }

    public boolean isProtected() {
        return this.isProtected;
    }

    public String getProtectedMoney() {
        return this.protectedMoney;
    }

    public boolean isSplit() {
        return this.split;
    }

    public boolean isStopOne() {
        return this.stopOne;
    }

    public ResultSummary getPokerOneSummary() {
        return this.pokerOneSummary;
    }

    public List<String> getPokersTwo() {
        return this.pokersTwo;
    }

    public String getBetCashTwo() {
        return this.betCashTwo;
    }

    public ResultSummary getPokerTwoSummary() {
        return this.pokerTwoSummary;
    }

    public boolean isStopTwo() {
        return this.stopTwo;
    }

    public void setPokersOne(final List<String> pokersOne) {
        this.pokersOne = pokersOne;
    }

    public void setBetCashOne(final String betCashOne) {
        this.betCashOne = betCashOne;
    }

    public void setProtected(final boolean isProtected) {
        this.isProtected = isProtected;
    }

    public void setProtectedMoney(final String protectedMoney) {
        this.protectedMoney = protectedMoney;
    }

    public void setSplit(final boolean split) {
        this.split = split;
    }

    public void setStopOne(final boolean stopOne) {
        this.stopOne = stopOne;
    }

    public void setPokerOneSummary(final ResultSummary pokerOneSummary) {
        this.pokerOneSummary = pokerOneSummary;
    }

    public void setPokersTwo(final List<String> pokersTwo) {
        this.pokersTwo = pokersTwo;
    }

    public void setBetCashTwo(final String betCashTwo) {
        this.betCashTwo = betCashTwo;
    }

    public void setPokerTwoSummary(final ResultSummary pokerTwoSummary) {
        this.pokerTwoSummary = pokerTwoSummary;
    }

    public void setStopTwo(final boolean stopTwo) {
        this.stopTwo = stopTwo;
    }

    /**
     * Compares all eleven instance fields. Lists and summaries are compared with equals, and two
     * nulls count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TwentyOnePlayerExtraInfo)) return false;
        final TwentyOnePlayerExtraInfo other = (TwentyOnePlayerExtraInfo) o;
        if (!other.canEqual(this)) return false;
        if (this.isProtected() != other.isProtected()) return false;
        if (this.isSplit() != other.isSplit()) return false;
        if (this.isStopOne() != other.isStopOne()) return false;
        if (this.isStopTwo() != other.isStopTwo()) return false;
        final Object this$pokersOne = this.getPokersOne();
        final Object other$pokersOne = other.getPokersOne();
        if (this$pokersOne == null ? other$pokersOne != null : !this$pokersOne.equals(other$pokersOne))
            return false;
        final Object this$betCashOne = this.getBetCashOne();
        final Object other$betCashOne = other.getBetCashOne();
        if (this$betCashOne == null ? other$betCashOne != null : !this$betCashOne.equals(other$betCashOne))
            return false;
        final Object this$protectedMoney = this.getProtectedMoney();
        final Object other$protectedMoney = other.getProtectedMoney();
        if (this$protectedMoney == null ? other$protectedMoney != null : !this$protectedMoney.equals(other$protectedMoney))
            return false;
        final Object this$pokerOneSummary = this.getPokerOneSummary();
        final Object other$pokerOneSummary = other.getPokerOneSummary();
        if (this$pokerOneSummary == null ? other$pokerOneSummary != null : !this$pokerOneSummary.equals(other$pokerOneSummary))
            return false;
        final Object this$pokersTwo = this.getPokersTwo();
        final Object other$pokersTwo = other.getPokersTwo();
        if (this$pokersTwo == null ? other$pokersTwo != null : !this$pokersTwo.equals(other$pokersTwo))
            return false;
        final Object this$betCashTwo = this.getBetCashTwo();
        final Object other$betCashTwo = other.getBetCashTwo();
        if (this$betCashTwo == null ? other$betCashTwo != null : !this$betCashTwo.equals(other$betCashTwo))
            return false;
        final Object this$pokerTwoSummary = this.getPokerTwoSummary();
        final Object other$pokerTwoSummary = other.getPokerTwoSummary();
        if (this$pokerTwoSummary == null ? other$pokerTwoSummary != null : !this$pokerTwoSummary.equals(other$pokerTwoSummary))
            return false;
        return true;
    }

    /**
     * Lets a subclass refuse equality, so that equals stays symmetric across types.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof TwentyOnePlayerExtraInfo;
    }

    @Override
    public int hashCode() {
        // Mixes each field with multiplier 59. A boolean contributes 79 or 97 and a null
        // contributes 43, matching the fields that equals compares.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isProtected() ? 79 : 97);
        result = result * PRIME + (this.isSplit() ? 79 : 97);
        result = result * PRIME + (this.isStopOne() ? 79 : 97);
        result = result * PRIME + (this.isStopTwo() ? 79 : 97);
        final Object $pokersOne = this.getPokersOne();
        result = result * PRIME + ($pokersOne == null ? 43 : $pokersOne.hashCode());
        final Object $betCashOne = this.getBetCashOne();
        result = result * PRIME + ($betCashOne == null ? 43 : $betCashOne.hashCode());
        final Object $protectedMoney = this.getProtectedMoney();
        result = result * PRIME + ($protectedMoney == null ? 43 : $protectedMoney.hashCode());
        final Object $pokerOneSummary = this.getPokerOneSummary();
        result = result * PRIME + ($pokerOneSummary == null ? 43 : $pokerOneSummary.hashCode());
        final Object $pokersTwo = this.getPokersTwo();
        result = result * PRIME + ($pokersTwo == null ? 43 : $pokersTwo.hashCode());
        final Object $betCashTwo = this.getBetCashTwo();
        result = result * PRIME + ($betCashTwo == null ? 43 : $betCashTwo.hashCode());
        final Object $pokerTwoSummary = this.getPokerTwoSummary();
        result = result * PRIME + ($pokerTwoSummary == null ? 43 : $pokerTwoSummary.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "TwentyOnePlayerExtraInfo(pokersOne=" + this.getPokersOne() + ", betCashOne=" + this.getBetCashOne() + ", isProtected=" + this.isProtected() + ", protectedMoney=" + this.getProtectedMoney() + ", split=" + this.isSplit() + ", stopOne=" + this.isStopOne() + ", pokerOneSummary=" + this.getPokerOneSummary() + ", pokersTwo=" + this.getPokersTwo() + ", betCashTwo=" + this.getBetCashTwo() + ", pokerTwoSummary=" + this.getPokerTwoSummary() + ", stopTwo=" + this.isStopTwo() + ")";
    }

    /**
     * Settlement record for one hand. protect is signed: negative is a forfeited insurance stake
     * and positive is a payout. win is the profit on the bet and is "0" unless the result is WIN.
     * The getters below derive the user, bot and display amounts from these four fields.
     */
    private static @Data
    class ResultSummary {
        private String protect;
        private String bet;
        private String win;
        private YcResultStatus resultStatus;

        public String getBetDisplay() {
            // A win or a tie shows the bet as returned; a loss shows it struck through.
            if (this.resultStatus == YcResultStatus.WIN || this.resultStatus == YcResultStatus.REVERT) {
                return "+$" + MoneyUtils.formatMoney(bet);
            }
            return "<del>-$" + MoneyUtils.formatMoney(bet) + "</del>";
        }

        public String getProtectDisplay() {
            String protect = getProtect();
            // Shown without a sign: a positive amount gets "+$", and a negative one is struck
            // through after toAbsolute removes its sign.
            if (MoneyUtils.isBigThan(protect, "0")) {
                return "+$" + MoneyUtils.formatMoney(protect);
            }
            return "<del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(protect)) + "</del>";
        }

        public String getWinDisplay() {
            String win = getWin();
            if (MoneyUtils.isBigThan(win, "0")) {
                // A positive win shows the pure win, which already includes the insurance result,
                // rather than the raw win.
                return "<b>赢：</b>+$" + MoneyUtils.formatMoney(getMoneyPureWin());
            }
            return "<del>-$" + MoneyUtils.formatMoney(MoneyUtils.toAbsolute(win)) + "</del>";
        }

        public String getWin() {
            // Blank win or protect values read as "0", so later arithmetic and the equals("0")
            // checks never get null or an empty string.
            if (StringUtils.isBlank(this.win)) {
                return "0";
            }
            return this.win;
        }

        public String getProtect() {
            if (StringUtils.isBlank(this.protect)) {
                return "0";
            }
            return this.protect;
        }

        // 返还用户金额
        public String getUserMoneyBack() {
            // A tie returns the bet, and a win returns bet plus win (100 + 150 = 250). A loss
            // returns only a positive insurance payout and otherwise "0". A forfeited stake is not
            // deducted here.
            String moneyBack = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyBack = this.bet;
            }
            if (resultStatus == YcResultStatus.WIN) {
                moneyBack = MoneyUtils.add(this.bet, this.win);
            }
            if (resultStatus == YcResultStatus.LOSE) {
                String protect = getProtect();
                if (MoneyUtils.isBigThan(protect, "0")) {
                    moneyBack = protect;
                }
            }
            return moneyBack;
        }

        // 用户输赢状态变化金额
        public String getUserMoneyTransfer() {
            // Adds the signed protect to the bet, plus win on WIN; for example, a win with bet
            // 100, win 150 and protect -50 gives 200. On LOSE the sign of protect chooses between
            // subtracting it and adding its magnitude.
            String moneyTransfer = "0";
            if (resultStatus == YcResultStatus.REVERT) {
                moneyTransfer = MoneyUtils.add(this.bet, getProtect());
            }
            if (resultStatus == YcResultStatus.WIN) {
                moneyTransfer = MoneyUtils.add(MoneyUtils.add(this.bet, getProtect()), this.win);
            }
            if (resultStatus == YcResultStatus.LOSE) {
                String protect = getProtect();
                if (MoneyUtils.isBigThan(protect, "0")) {
                    moneyTransfer = MoneyUtils.subtract(this.bet, protect);
                } else {
                    moneyTransfer = MoneyUtils.add(this.bet, MoneyUtils.toAbsolute(protect));
                }
            }
            return moneyTransfer;
        }

        public String getMoneyPureWin() {
            // Net result for the user with the bet left out. A tie gives protect alone, and a win
            // gives win plus protect. A loss gives the bet, adjusted by insurance, negated by
            // prefixing "-": bet 100 with protect -50 gives "-150", and with protect 40 gives
            // "-60".
            String moneyPureWin = "0";
            if (this.resultStatus == YcResultStatus.REVERT) {
                moneyPureWin = getProtect();
            }
            if (this.resultStatus == YcResultStatus.WIN) {
                moneyPureWin = MoneyUtils.add(this.win, getProtect());
            }
            if (this.resultStatus == YcResultStatus.LOSE) {
                String protect = getProtect();
                if (MoneyUtils.isBigThan(protect, "0")) {
                    moneyPureWin = "-" + MoneyUtils.subtract(this.bet, protect);
                } else {
                    moneyPureWin = "-" + MoneyUtils.add(this.bet, MoneyUtils.toAbsolute(protect));
                }
            }
            return moneyPureWin;
        }

        public String getBotMoneyTransfer() {
            // The bot's side of the hand. A win is negative, the prefix "-" on win plus protect,
            // so win 150 with protect -50 gives "-100". A loss is positive. A tie gives the
            // magnitude of protect, so protect -50 gives "50" and a tie without insurance gives
            // the absolute of "0".
            String moneyTransfer2Bot = "0";
            if (this.resultStatus == YcResultStatus.WIN) {
                moneyTransfer2Bot = "-" + MoneyUtils.add(win, getProtect());
            }
            if (this.resultStatus == YcResultStatus.LOSE) {
                String protect = getProtect();
                if (MoneyUtils.isBigThan(protect, "0")) {
                    moneyTransfer2Bot = MoneyUtils.subtract(this.bet, protect);
                } else {
                    moneyTransfer2Bot = MoneyUtils.add(bet, MoneyUtils.toAbsolute(protect));
                }
            }
            if (this.resultStatus == YcResultStatus.REVERT) {
                moneyTransfer2Bot = MoneyUtils.toAbsolute(getProtect());
            }
            return moneyTransfer2Bot;
        }
    }

}
