/*
 * Holds one player's state in a card game round, host or guest: the cards held, the bet as a money
 * string, the stop and bust flags, and the settled result. A player is built through init or
 * initHost with one card from the game's pool. The hand then grows through addNewPoker or
 * retrieveCardsAccordingHosts until the player stops or busts. Settlement runs in a fixed order:
 * judge on every guest against the host, then recalculateWithGuests on the host, which reads each
 * guest's result and may shrink guest wins. The display and money-transfer getters read those
 * settled results.
 */
package com.brabevia.game_bot.games.entity.qzsdb;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.ProportionalSplitter;
import com.brabevia.game_bot.utils.SdbUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

import static com.brabevia.game_bot.i18n.LanCode.BET_LOSE_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.BET_REFUND_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.BET_REVOKE_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.BOLD_LOSE_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.BOLD_WIN_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.BUST_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.FIVE_SMALL;
import static com.brabevia.game_bot.i18n.LanCode.MULTIPLIER_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.TOTAL_POINTS_TEMPLATE;
import static com.brabevia.game_bot.i18n.LanCode.WALLET_LOSS;

@Data
public class QzsdbPlayerExtraInfo extends JsonFy {
    /**
     * is host
     */
    private boolean isHost = Boolean.FALSE;
    /**
     * is stop
     */
    private boolean isStop = Boolean.FALSE;
    /**
     * is blow up
     */
    private boolean isBlowUp;
    /**
     * your pokers
     */
    private List<String> yourPokers = new ArrayList<>();
    /**
     * bet
     */
    private String bet;
    /**
     * user id
     */
    private Long userId;
    /**
     * isDouble
     */
    private boolean isDoubled = Boolean.FALSE;

    /**
     * isSuperDouble
     */
    private boolean isSuperDoubled = Boolean.FALSE;

    /**
     * result
     */
    private GuestResultSummary guestResultSummary = new GuestResultSummary();
    /**
     * result
     */
    private HostResultSummary hostResultSummary = new HostResultSummary();

    /**
     * The new hand starts with exactly one card from gameExtraInfo.retrievePoker(), so
     * isCurrentOneCard is true right after construction; the bet string is stored as given.
     */
    private static QzsdbPlayerExtraInfo init(QzsdbGameExtraInfo gameExtraInfo, Long userId, String betCash, boolean isHost) {
        QzsdbPlayerExtraInfo qznnPlayerExtraInfo = new QzsdbPlayerExtraInfo();
        List<String> yourPokers = qznnPlayerExtraInfo.getYourPokers();
        //retrieve new Pokers
        yourPokers.add(gameExtraInfo.retrievePoker());
        qznnPlayerExtraInfo.setBet(betCash);
        qznnPlayerExtraInfo.setHost(isHost);
        qznnPlayerExtraInfo.setUserId(userId);
        return qznnPlayerExtraInfo;
    }

    /**
     * Builds a guest, with the host flag false.
     */
    public static QzsdbPlayerExtraInfo init(QzsdbGameExtraInfo gameExtraInfo, Long userId, String betCash) {
        return init(gameExtraInfo, userId, betCash, false);
    }

    /**
     * Builds the host; the only difference from a guest is the host flag.
     */
    public static QzsdbPlayerExtraInfo initHost(QzsdbGameExtraInfo gameExtraInfo, Long userId, String betCash) {
        return init(gameExtraInfo, userId, betCash, true);
    }

    /**
     * is current ONE Card
     * 庄第一张牌发完
     *
     * @return boolean
     */
    public boolean isCurrentOneCard() {
        // True only while the hand holds exactly one card, before any further card has been added
        // after init.
        return yourPokers.size() == 1;
    }

    /**
     * double bet
     *
     * @param newAddBetCash2Use new Add Bet Cash 2 Use
     * @param times             times
     */
    public void doubleBet(String newAddBetCash2Use, int times) {
        // The increment is added to the current bet rather than replacing it. For example, bet
        // "10" with newAddBetCash2Use "10" and times 2 gives "20" and sets isDoubled. times 4 sets
        // isSuperDoubled instead, and any other value raises the bet without setting a flag.
        this.bet = MoneyUtils.add(bet, newAddBetCash2Use);
        if (times == 2) {
            this.isDoubled = Boolean.TRUE;
        } else if (times == 4) {
            this.isSuperDoubled = Boolean.TRUE;
        }
    }

    /**
     * to choose
     *
     * @return {@link String }
     */
    public String toChoose() {
        // Serialises only the card list as JSON, none of the other fields.
        return GsonUtils.toJsonString(this.yourPokers);
    }

    /**
     * to choose display
     *
     * @param end    end
     * @param locale 区域设置
     * @return {@link String }
     */
    public String toChooseDisplay(boolean end, Locale locale) {
        //暗牌翻牌
        List<String> pokers = this.getYourPokers();
        // Each card gets the PokerGenerator hidden-card prefix in front of it, and the cards are
        // joined with spaces.
        String collect = pokers.stream().map(x -> PokerGenerator.toDisplayHidePoker() + x).collect(Collectors.joining(" "));
        // The five-small label replaces the point total; the bust marker can still be appended
        // after either one.
        if (SdbUtils.isFiveSmall(pokers)) {
            collect += " (\uD83E\uDD21" + I18nUtils.getMessage(FIVE_SMALL, locale) + ") ";
        } else {
            collect += " " + I18nUtils.getMessage(TOTAL_POINTS_TEMPLATE, locale);
            collect += " " + SdbUtils.scoreToLan(pokers, locale);
        }
        if (this.isBlowUp) {
            collect += " (\uD83D\uDCA3" + I18nUtils.getMessage(BUST_TEMPLATE, locale) + ")";
        }
        // While the round is running (end false), a trailing marker shows whether the player has
        // stopped or is still drawing. This reads the field directly, so a bot that never called
        // stop shows the drawing marker.
        if (!end) {
            if (this.isStop) {
                collect += " \uD83D\uDD14";
            } else {
                collect += " \uD83D\uDD5B";
            }
        }
        return TgHtmlUtil.wrapWithBold(collect);
    }

    public boolean isBot() {
        // Negative user ids mark bots; a null userId throws when it is unboxed for the comparison.
        return this.userId < 0L;
    }

    public void stop() {
        this.isStop = Boolean.TRUE;
    }

    /**
     * Bots always count as stopped here, whatever the field holds. Code that reads the isStop
     * field directly, such as addNewPoker and toChooseDisplay, does not see this.
     */
    public boolean isStop() {
        if (isBot()) {
            return Boolean.TRUE;
        }
        return this.isStop;
    }

    /**
     * If the host has already bust, this player's hand is left untouched. Otherwise the player's
     * card list and the game's pool go to SdbUtils.withdrawDeck, and the hand is then checked the
     * same way as in addNewPoker.
     */
    public void retrieveCardsAccordingHosts(QzsdbGameExtraInfo gameExtraInfo, QzsdbPlayerExtraInfo hostInfo) {
        //庄爆牌，不再要牌
        if (hostInfo.isBlowUp()) {
            return;
        }
        //拿走本身的牌
        SdbUtils.withdrawDeck(this.yourPokers, gameExtraInfo.getPokerPool());
        //判断自己爆不爆
        if (SdbUtils.isHigherThanTenHalf(this.yourPokers)) {
            this.isStop = Boolean.TRUE;
            this.isBlowUp = Boolean.TRUE;
        } else if (SdbUtils.isFiveSmall(this.yourPokers)) {
            this.isStop = Boolean.TRUE;
        }
    }

    /**
     * add new poker
     *
     * @param newPoker new poker
     */
    public void addNewPoker(String newPoker) {
        // Refuses a card once the hand is bust or stopped. The check uses the fields, so a bot
        // whose field is still false can be dealt cards here.
        if (this.isBlowUp) {
            throw new RuntimeException("已经爆牌，无法再要新牌");
        }
        if (this.isStop) {
            throw new RuntimeException("已停牌，无法再要新牌");
        }
        this.yourPokers.add(newPoker);
        if (SdbUtils.isHigherThanTenHalf(this.yourPokers)) {
            this.isStop = Boolean.TRUE;
            this.isBlowUp = Boolean.TRUE;
        } else if (SdbUtils.isFiveSmall(this.yourPokers)) {
            this.isStop = Boolean.TRUE;
        }
    }

    /**
     * Must be called on every guest before the host's recalculateWithGuests, which reads the
     * summary set here. SdbUtils.compare takes the host hand first. Positive means the host wins
     * and the guest's summary records the bet as the loss; zero is an even REVERT. Negative means
     * the guest wins the bet times SdbUtils.toMulti: bet "10" with multiplier "3" records a win of
     * "30".
     */
    public int judge(QzsdbPlayerExtraInfo hostExtraInfo) {
        int compareResult = SdbUtils.compare(hostExtraInfo.getYourPokers(), this.getYourPokers());
        //平局
        if (compareResult == 0) {
            this.guestResultSummary = GuestResultSummary.even();
            return 0;
        } else if (compareResult > 0) {
            //庄赢, lose
            this.guestResultSummary = GuestResultSummary.lose(this.bet);
            return -1;
        } else {
            String multi = SdbUtils.toMulti(this.getYourPokers());
            this.guestResultSummary = GuestResultSummary.win(MoneyUtils.multiplyDecimal(this.bet, String.valueOf(multi)), String.valueOf(multi));
            //闲赢
            return 1;
        }
    }

    /**
     * Money credited back to the guest. On a win it is stake plus win (bet "10" and win "30" give
     * "40"); on a loss it is nothing; on an even result the stake is returned.
     */
    public String getMoneyTransferToSelf() {
        //闲走的钱
        YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            //承认闲赢的钱
            return MoneyUtils.add(this.guestResultSummary.win, this.bet);
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            //承认闲输的钱
            return "0";
        } else {
            //平局退还本金
            return this.bet;
        }
    }

    /**
     * Returns the guest's net result as a signed string: the win, the bet prefixed with "-", or
     * "0" when even.
     */
    public String getPureWin() {
        YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            //承认闲赢的钱
            return this.guestResultSummary.win;
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            //承认闲输的钱
            return "-" + this.bet;
        } else {
            return "0";
        }
    }

    /**
     * Mirrors getPureWin from the host's side: minus the guest's win on a guest win, and the
     * guest's bet on a guest loss. recalculateWithGuests strips the sign with toAbsolute.
     */
    public String getMoneyTransferToHost() {
        YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            return "-" + this.guestResultSummary.win;
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            return this.bet;
        } else {
            return "0";
        }
    }

    /**
     * For the host, returns the stake plus the signed net win from hostResultSummary on either a
     * win or a loss, and only the stake on an even result. For example, bet "100" and win "-120"
     * give "-20".
     */
    public String getHostMoneyTransfer() {
        YcResultStatus ycResultStatus = this.hostResultSummary.ycResultStatus;
        if (ycResultStatus == YcResultStatus.WIN || ycResultStatus == YcResultStatus.LOSE) {
            return MoneyUtils.add(this.hostResultSummary.win, this.bet);
        } else {
            return this.bet;
        }
    }

    /**
     * Signed net result set by HostResultSummary.calculateResult; it stays null until
     * recalculateWithGuests has run.
     */
    public String getHostPureWin() {
        return this.hostResultSummary.win;
    }

    /**
     * Picks the summary by role. A guest's status stays null until judge has run, and the host's
     * until recalculateWithGuests has.
     */
    public YcResultStatus getResult() {
        if (this.isHost) {
            return this.hostResultSummary.ycResultStatus;
        } else {
            return this.guestResultSummary.ycResultStatus;
        }
    }

    /**
     * Call this on the host after judge has run on every guest; an empty list fails the
     * precondition. A fresh summary is built on each call. Any guest whose status is neither
     * REVERT nor LOSE, including an unjudged one with a null status, is placed among the winners.
     */
    public void recalculateWithGuests(List<QzsdbPlayerExtraInfo> allGuestPlayInfos, AccountModel hostAccountModel) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(allGuestPlayInfos), "all guests info should not be empty");
        //庄家原始下注金额
        this.hostResultSummary = new HostResultSummary();
        this.hostResultSummary.setBet(this.bet);
        //赢了的闲
        List<QzsdbPlayerExtraInfo> winners = new ArrayList<>();
        //======================1.先计算输的
        for (QzsdbPlayerExtraInfo guestPlayInfo : allGuestPlayInfos) {
            YcResultStatus result = guestPlayInfo.getResult();
            Long guestUserId = guestPlayInfo.getUserId();
            //平局不计
            if (result == YcResultStatus.REVERT) {
                continue;
            }
            // Losing guests' stakes are recorded as host earnings keyed by user id; a repeated id
            // overwrites the earlier entry.
            if (result == YcResultStatus.LOSE) {
                //输的用绝对值
                this.hostResultSummary.earnMoneyFrom(guestUserId, MoneyUtils.toAbsolute(guestPlayInfo.getMoneyTransferToHost()));
            } else {
                winners.add(guestPlayInfo);
            }
        }
        //没有闲赢
        if (CollectionUtils.isEmpty(winners)) {
            hostResultSummary.calculateResult();
            return;
        }
        // Sums all winners' net wins; for example, two winners with wins "80" and "90" give "170".
        String allWinMoney = "0";
        for (QzsdbPlayerExtraInfo winner : winners) {
            allWinMoney = MoneyUtils.add(allWinMoney, winner.getPureWin());
        }
        //=====================2.计算赢了 总金额不超过本金
        String hostBet = this.getBet();
        //庄本金足够赔付
        if (MoneyUtils.isSmallThanAndEqual(allWinMoney, hostBet)) {
            for (QzsdbPlayerExtraInfo winner : winners) {
                this.hostResultSummary.loseMoneyTo(winner.getUserId(), MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
            }
            hostResultSummary.calculateResult();
            return;
        }
        //=====================3.计算赢了 总金额不超过本金加钱包
        //查询钱包
        String hostCash = hostAccountModel.getCash();
        //庄钱包加上本金
        String totalHostMoney = MoneyUtils.add(hostCash, hostBet);
        // Second tier: stake plus wallet covers the total, so winners are still paid in full. For
        // example, stake "100", wallet "200" and total wins "170" fit within "300". With one loser
        // paying "50", calculateResult then gives 50 - 80 - 90 = -120, a LOSE.
        if (MoneyUtils.isSmallThanAndEqual(allWinMoney, totalHostMoney)) {
            //按照原本的标注给赢的人
            for (QzsdbPlayerExtraInfo winner : winners) {
                this.hostResultSummary.loseMoneyTo(winner.getUserId(), MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
            }
            this.hostResultSummary.calculateResult();
            return;
        }
        //=====================4.由于此时庄家全压了，按比例拿钱出来
        List<String> expectedWinnings = winners.stream().map(QzsdbPlayerExtraInfo::getPureWin).collect(Collectors.toList());
        //拿到实际的分数
        List<String> realWinnings = ProportionalSplitter.splitCash(totalHostMoney, expectedWinnings);

        for (int i = 0; i < winners.size(); i++) {
            QzsdbPlayerExtraInfo winner = winners.get(i);
            String realWin = realWinnings.get(i);
            // The winner's own summary is overwritten with the reduced amount and flagged reset,
            // so its later transfer and display methods use the actual payout.
            winner.resetGuestWin(realWin);
            this.hostResultSummary.loseMoneyTo(winner.getUserId(), MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
        }
        this.hostResultSummary.calculateResult();
    }

    /**
     * reset guest win
     *
     * @param realWin real win
     */
    private void resetGuestWin(String realWin) {
        // Keeps the status and multiplier; only the win amount and the reset flag change.
        this.guestResultSummary.setWin(realWin);
        this.guestResultSummary.setReset(Boolean.TRUE);
    }

    /**
     * On a host loss, bet plus signed win decides the text. If it is still positive, the remaining
     * part of the stake is shown as returned before the loss line. If it is exactly zero, only the
     * loss is printed. If it is negative, the stake is lost and the shortfall taken from the
     * wallet is shown: bet "100" with win "-120" shows "20". Any status other than REVERT and
     * LOSE, including null, takes the win branch.
     */
    public String toHostSummaryDisplay(Locale locale) {
        YcResultStatus result = this.hostResultSummary.getYcResultStatus();
        StringBuilder sb = new StringBuilder();
        if (result == YcResultStatus.REVERT) {
            //还原了
            sb.append(String.format(I18nUtils.getMessage(BET_REVOKE_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else if (result == YcResultStatus.LOSE) {
            //庄输的时候
            if (!this.hostResultSummary.isLoseFromCash()) {
                //未动用钱包，本金有剩余时退还
                if (this.hostResultSummary.isRevertFromBet()) {
                    sb.append(String.format(I18nUtils.getMessage(BET_REVOKE_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.hostResultSummary.getRevertPartInBet())))).append("\n");
                }
                sb.append(String.format(I18nUtils.getMessage(BOLD_LOSE_TEMPLATE, locale), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(this.hostResultSummary.getWin())))).append("\n");
            } else {
                //本金输光，并从钱包扣钱
                sb.append(String.format(I18nUtils.getMessage(BET_LOSE_TEMPLATE, locale), MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.bet)))).append("\n");
                sb.append(String.format(I18nUtils.getMessage(WALLET_LOSS, locale), MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.hostResultSummary.getLosePartInCash())))).append("\n");
            }
        } else {
            sb.append(String.format(I18nUtils.getMessage(BET_REFUND_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
            sb.append(String.format(I18nUtils.getMessage(BOLD_WIN_TEMPLATE, locale), MoneyUtils.formatMoney(this.hostResultSummary.getWin()))).append("\n");
        }
        return sb.toString();
    }

    /**
     * Guest text: the stake returned on an even result, the stake lost on a loss, and on a win the
     * stake refund, the multiplier and the win amount. After a third-tier reset, that win amount
     * is the reduced one.
     */
    public String toGuestSummaryDisplay(Locale locale) {
        YcResultStatus result = this.guestResultSummary.getYcResultStatus();
        StringBuilder sb = new StringBuilder();
        if (result == YcResultStatus.REVERT) {
            //还原了
            sb.append(String.format(I18nUtils.getMessage(BET_REVOKE_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else if (result == YcResultStatus.LOSE) {
            sb.append(String.format(I18nUtils.getMessage(BET_LOSE_TEMPLATE, locale), MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else {
            sb.append(String.format(I18nUtils.getMessage(BET_REFUND_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
            sb.append(String.format(I18nUtils.getMessage(MULTIPLIER_TEMPLATE, locale), this.guestResultSummary.getMulti())).append("\n");
            sb.append(String.format(I18nUtils.getMessage(BOLD_WIN_TEMPLATE, locale), MoneyUtils.formatMoney(this.guestResultSummary.getWin()))).append("\n");
        }
        return sb.toString();
    }

    /**
     * Result for one guest. The win field holds the amount won, or for a loss the lost stake.
     * multi is "1" for losses and "0" for even results.
     */
    @Data
    private static class GuestResultSummary {
        private YcResultStatus ycResultStatus;
        private String win;
        /**
         * Multiplier as text; only judge stores a real multiplier, through the win factory.
         */
        private String multi;
        //是否重算过
        private boolean reset = Boolean.FALSE;

        public static GuestResultSummary even() {
            return build(YcResultStatus.REVERT, "0", "0");
        }

        public static GuestResultSummary win(String win, String multi) {
            return build(YcResultStatus.WIN, win, multi);
        }

        public static GuestResultSummary lose(String lose) {
            return build(YcResultStatus.LOSE, lose, "1");
        }

        /**
         * build
         *
         * @param resultStatus result status
         * @param lose         lose
         * @param multi        multi
         * @return {@link GuestResultSummary }
         */
        private static GuestResultSummary build(YcResultStatus resultStatus, String lose, String multi) {
            GuestResultSummary resultSummary = new GuestResultSummary();
            resultSummary.setYcResultStatus(resultStatus);
            resultSummary.setWin(lose);
            resultSummary.setMulti(multi);
            return resultSummary;
        }
    }

    /**
     * The host's result: earnings and losses per guest, netted by calculateResult into win and
     * status. The helper methods compare bet plus win against zero to tell how much of the stake
     * survived.
     */
    @Data
    private static class HostResultSummary {
        private YcResultStatus ycResultStatus;
        //本金
        private String bet;
        //整个庄的盈利
        private String win;
        //从各个玩家赚的钱
        private Map<Long, String> earnMap = new HashMap<>();
        //输给各个玩家的钱
        private Map<Long, String> lostMap = new HashMap<>();

        /**
         * 是否全部的本金和盈利，通通不够赔，从钱包里扣钱
         *
         * @return boolean
         */
        public boolean isLoseFromCash() {
            // True when the net loss exceeds the stake; for example, bet "100" and win "-120" sum
            // to "-20".
            return MoneyUtils.isSmallThan(MoneyUtils.add(this.bet, this.win), "0");
        }

        /**
         * get lose part in cash
         *
         * @return {@link String }
         */
        public String getLosePartInCash() {
            return MoneyUtils.toAbsolute(MoneyUtils.add(this.bet, this.win));
        }

        /**
         * is revert from bet
         *
         * @return boolean
         */
        public boolean isRevertFromBet() {
            // True when part of the stake remains; a winning host also returns true. When neither
            // this nor isLoseFromCash is true, the loss exactly equals the stake.
            return MoneyUtils.isBigThan(MoneyUtils.add(this.bet, this.win), "0");
        }

        /**
         * get revert part in bet
         *
         * @return {@link String }
         */
        public String getRevertPartInBet() {
            return MoneyUtils.add(this.bet, this.win);
        }

        /**
         * from
         *
         * @param userId user id
         * @param money  money
         */
        public void earnMoneyFrom(Long userId, String money) {
            // Uses put, so each user id holds one entry; a second call for the same id replaces
            // the amount.
            this.earnMap.put(userId, money);
        }

        /**
         * to
         *
         * @param userId user id
         * @param money  money
         */
        public void loseMoneyTo(Long userId, String money) {
            this.lostMap.put(userId, money);
        }

        /**
         * calculate result
         */
        public void calculateResult() {
            // Starts from "0", adds all earnings and subtracts all losses. The status follows the
            // result: above zero is WIN, the text "0" is REVERT, and anything else is LOSE.
            String pureWin = "0";
            for (String earn : this.earnMap.values()) {
                pureWin = MoneyUtils.add(pureWin, earn);
            }
            for (String lose : this.lostMap.values()) {
                pureWin = MoneyUtils.subtract(pureWin, lose);
            }
            this.win = pureWin;
            if (MoneyUtils.isBigThan(pureWin, "0")) {
                this.ycResultStatus = YcResultStatus.WIN;
            } else if ("0".equals(pureWin)) {
                this.ycResultStatus = YcResultStatus.REVERT;
            } else {
                this.ycResultStatus = YcResultStatus.LOSE;
            }
        }

    }
}
