/*
 * Holds one seat's state in a poker round played against a host, from the deal through settlement.
 * Creating a seat takes two cards from the game's deck, addNewPoker draws up to three more, and
 * doubleBet raises the stake. Each guest is first scored against the host with judge, which stores
 * a win or loss summary. The host instance then runs recalculateWithGuests over those guests,
 * collecting losers' stakes and paying winners either in full or, when the host's stake plus
 * wallet cash fall short, by proportional shares. The transfer and display methods read the
 * summaries these two steps leave behind.
 */
package com.brabevia.game_bot.games.entity.qzdz;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.DzPokerComparator;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.ProportionalSplitter;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

@Data
public class QzdzPlayerExtraInfo extends JsonFy {

    /**
     * Payout multiplier for each hand category name, kept as decimal strings for MoneyUtils; judge
     * looks it up with the name evaluateHand returns for the guest's cards, so the keys must match
     * those names exactly.
     */
    public static final Map<String, String> multiMap = new HashMap<String, String>() {{
        put("皇家同花顺", "1000");
        put("同花顺", "100");
        put("四条", "50");
        put("葫芦", "15");
        put("同花", "10");
        put("顺子", "5");
        put("三条", "3");
        put("两对", "2");
        put("对子", "1");
        put("高牌", "1");
        put("无效牌型", "1");
    }};

    /**
     * Role flag; getResult uses it to pick which summary to report.
     */
    private boolean isHost = false;
    /**
     * Two own cards dealt at creation; toChooseDisplay hides them behind joker icons until the
     * round ends.
     */
    private List<String> yourPokers = new ArrayList<>();
    /**
     * Cards drawn later through addNewPoker, at most three.
     */
    private List<String> extraPokers = new ArrayList<>();
    /**
     * Stake as a decimal string; doubleBet grows it, and every settlement method computes from it.
     */
    private String bet;
    /**
     * Negative ids mark bots, see isBot.
     */
    private Long userId;
    private boolean isDoubled = false;
    private boolean isSuperDoubled = false;
    /**
     * Filled by judge for guests; recalculateWithGuests may later cut its win.
     */
    private GuestResultSummary guestResultSummary = new GuestResultSummary();
    /**
     * Filled only on the host instance, by recalculateWithGuests.
     */
    private HostResultSummary hostResultSummary = new HostResultSummary();

    /**
     * Each call takes two cards from the shared game deck via retrievePoker, so the order in which
     * seats are created decides who gets which cards.
     */
    private static QzdzPlayerExtraInfo init(QzdzGameExtraInfo gameExtraInfo, Long userId, String betCash, boolean isHost) {
        QzdzPlayerExtraInfo qznnPlayerExtraInfo = new QzdzPlayerExtraInfo();
        qznnPlayerExtraInfo.getYourPokers().add(gameExtraInfo.retrievePoker());
        qznnPlayerExtraInfo.getYourPokers().add(gameExtraInfo.retrievePoker());
        qznnPlayerExtraInfo.setBet(betCash);
        qznnPlayerExtraInfo.setHost(isHost);
        qznnPlayerExtraInfo.setUserId(userId);
        return qznnPlayerExtraInfo;
    }

    public static QzdzPlayerExtraInfo init(QzdzGameExtraInfo gameExtraInfo, Long userId, String betCash) {
        return init(gameExtraInfo, userId, betCash, false);
    }

    public static QzdzPlayerExtraInfo initHost(QzdzGameExtraInfo gameExtraInfo, Long userId, String betCash) {
        return init(gameExtraInfo, userId, betCash, true);
    }

    /**
     * True only between the deal and the first draw.
     */
    public boolean isCurrentTwoCard() {
        return this.yourPokers.size() == 2 && CollectionUtils.isEmpty(extraPokers);
    }

    /**
     * Adds newAddBetCash2Use to the stake rather than multiplying; times only picks the flag, 2
     * for isDoubled and 4 for isSuperDoubled, and any other value just adds. Example: bet 10, add
     * 10, times 2 gives bet 20 with isDoubled set.
     */
    public void doubleBet(String newAddBetCash2Use, int times) {
        this.bet = MoneyUtils.add(this.bet, newAddBetCash2Use);
        if (times == 2) {
            this.isDoubled = true;
        } else if (times == 4) {
            this.isSuperDoubled = true;
        }
    }

    /**
     * Raw card codes as a JSON array, own cards first, with nothing hidden.
     */
    public String toChoose() {
        List<String> pokers = new ArrayList<>();
        pokers.addAll(yourPokers);
        pokers.addAll(extraPokers);
        return GsonUtils.toJsonString(pokers);
    }

    /**
     * Shows every card face up, skipping either list when it is null or empty.
     */
    public String toCheckDisplay() {
        List<String> pokers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(yourPokers)) {
            pokers.addAll(yourPokers);
        }
        if (CollectionUtils.isNotEmpty(extraPokers)) {
            pokers.addAll(extraPokers);
        }
        return pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
    }

    /**
     * Builds the in-round view. While isEnd is false the two own cards become joker icons, and a
     * tag reads READY_TO_DRAW with zero, one or two extra cards and COMPLETED_HAND at three.
     */
    public String toChooseDisplay(boolean isEnd, Locale locale) {
        List<String> pokers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(yourPokers)) {
            pokers.addAll(yourPokers);
        }
        // Bots get no status tag; before the end only their extra cards are shown face up.
        if (this.isBot()) {
            if (isEnd) {
                pokers.addAll(extraPokers);
                return pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
            }
            return PokerGenerator.toJokerIcon() + ", " + PokerGenerator.toJokerIcon() + ", " + extraPokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
        }

        if (CollectionUtils.isNotEmpty(extraPokers)) {
            pokers.addAll(extraPokers);
        }

        if (isEnd) {
            return pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
        }

        // The list built above is only used when isEnd is true; here own cards are always replaced
        // by two icons.
        String collect = PokerGenerator.toJokerIcon() + ", " + PokerGenerator.toJokerIcon();
        if (CollectionUtils.isEmpty(extraPokers)) {
            return collect + TgHtmlUtil.wrapWithBold(" [ ⏱ " + I18nUtils.getMessage(LanCode.READY_TO_DRAW, locale) + " ]");
        }
        if (extraPokers.size() < 3) {
            return collect + ", " + extraPokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", ")) + TgHtmlUtil.wrapWithBold(" [ ⏱ " + I18nUtils.getMessage(LanCode.READY_TO_DRAW, locale) + " ]");
        }
        return collect + ", " + extraPokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", ")) + TgHtmlUtil.wrapWithBold(" [ " + I18nUtils.getMessage(LanCode.COMPLETED_HAND, locale) + " ✅ ]");
    }

    /**
     * Unboxes userId, so it must be set before this runs.
     */
    public boolean isBot() {
        return this.userId < 0;
    }

    /**
     * Bots never draw; a player is done once it holds two own cards and three extra ones.
     */
    public boolean isStop() {
        if (this.isBot()) {
            return true;
        }
        return this.yourPokers.size() == 2 && CollectionUtils.isNotEmpty(extraPokers) && (this.extraPokers.size() == 3);
    }

    /**
     * Creates the list if it is null, then enforces at most three extra cards by throwing
     * IllegalArgumentException once a fourth has been appended.
     */
    public void addNewPoker(String newPoker) {
        if (null == extraPokers) {
            extraPokers = new ArrayList<>();
        }
        extraPokers.add(newPoker);
        Preconditions.checkArgument(extraPokers.size() <= 3, "impossible size of extra poker");
    }

    /**
     * Localized name of the best hand from all held cards.
     */
    public String toPokerType(Locale locale) {
        return DzPokerComparator.evaluateHand(this.getAllPokers(), locale);
    }

    /**
     * Copies the own cards so the field list is not changed, appends the extras, and parses each
     * code with Card.of.
     */
    public List<Card> getAllPokers() {
        List<String> strings = Lists.newArrayList(this.yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)) {
            strings.addAll(this.extraPokers);
        }
        return strings.stream().map(Card::of).collect(Collectors.toList());
    }

    /**
     * Scores this guest against the host, stores the outcome in guestResultSummary and returns 1
     * on a guest win, -1 otherwise; a tie goes to the host. A win pays bet times the hand
     * multiplier: bet 10 with a hand mapped to "10" gives win 100 and multi "10".
     */
    public int judge(QzdzPlayerExtraInfo hostExtraInfo) {
        int compareResult = DzPokerComparator.compareHands(this.getAllPokers(), hostExtraInfo.getAllPokers());
        if (0 == compareResult) {
            this.guestResultSummary = GuestResultSummary.lose(bet);
            return -1;
        }

        if (compareResult > 0) {
            String cardType = DzPokerComparator.evaluateHand(this.getAllPokers());
            String multi = multiMap.get(cardType);
            this.guestResultSummary = GuestResultSummary.win(MoneyUtils.multiplyDecimal(this.bet, multi), multi);
            return 1;
        }
        this.guestResultSummary = GuestResultSummary.lose(bet);
        return -1;
    }

    /**
     * Amount paid back to the guest: stake plus winnings on WIN (bet 10, win 100 gives 110),
     * nothing on LOSE, and the stake itself for any other status.
     */
    public String getMoneyTransferToSelf() {
        YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            return MoneyUtils.add(guestResultSummary.win, this.bet);
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            return "0";
        }
        return this.bet;
    }

    /**
     * Signed net change for the guest; a loss is the stake negated by prefixing a minus sign.
     */
    public String getPureWin() {
        YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            return this.guestResultSummary.win;
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            return "-" + this.bet;
        }
        return "0";
    }

    /**
     * The same outcome seen from the host's side, so the sign is the opposite of getPureWin.
     */
    public String getMoneyTransferToHost() {
        YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            return "-" + guestResultSummary.win;
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            return this.bet;
        }
        return "0";
    }

    /**
     * Amount returned to the host: stake plus the signed net on WIN or LOSE, the stake alone
     * otherwise. Example: bet 100, net -30 gives 70; net -150 gives -50, the part taken from cash.
     */
    public String getHostMoneyTransfer() {
        YcResultStatus ycResultStatus = this.hostResultSummary.ycResultStatus;
        if (ycResultStatus == YcResultStatus.WIN || ycResultStatus == YcResultStatus.LOSE) {
            return MoneyUtils.add(this.hostResultSummary.win, this.bet);
        }
        return bet;
    }

    public String getHostPureWin() {
        return this.hostResultSummary.win;
    }

    public YcResultStatus getResult() {
        if (this.isHost) {
            return this.hostResultSummary.ycResultStatus;
        }
        return this.guestResultSummary.ycResultStatus;
    }

    /**
     * Run on the host instance after judge has been called on every guest, because it reads each
     * guest's status and, when money runs short, rewrites guests' wins. The host summary is
     * rebuilt from scratch, so repeated calls do not accumulate. A null or empty guest list throws
     * IllegalArgumentException.
     */
    public void recalculateWithGuests(List<QzdzPlayerExtraInfo> allGuestPlayInfos, AccountModel hostAccountModel) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(allGuestPlayInfos), "all guests info should not be empty");
        this.hostResultSummary = new HostResultSummary();
        this.hostResultSummary.setBet(this.bet);
        //先收取输家筹码，并找出所有赢家
        List<QzdzPlayerExtraInfo> winners = new ArrayList<>();
        for (QzdzPlayerExtraInfo guestPlayInfo : allGuestPlayInfos) {
            YcResultStatus result = guestPlayInfo.getResult();
            Long guestUserId = guestPlayInfo.getUserId();
            // Any status other than REVERT or LOSE, WIN included, puts the guest among the
            // winners.
            if (result == YcResultStatus.REVERT) {
                continue;
            } else if (result == YcResultStatus.LOSE) {
                // The loser's stake is stored as a positive earning keyed by userId, so a repeated
                // id keeps only its last entry.
                this.hostResultSummary.earnMoneyFrom(guestUserId, MoneyUtils.toAbsolute(guestPlayInfo.getMoneyTransferToHost()));
                continue;
            }
            winners.add(guestPlayInfo);
        }
        if (CollectionUtils.isEmpty(winners)) {
            this.hostResultSummary.calculateResult();
            return;
        }

        //若所有赢家赢取筹码之和没有超过地主本金，那么直接赔
        String allWinMoney = "0";
        // Example: winners with pure wins of 30 and 50 give 80, which a host bet of 100 pays in
        // full below.
        for (QzdzPlayerExtraInfo winner : winners) {
            allWinMoney = MoneyUtils.add(allWinMoney, winner.getPureWin());
        }
        String hostBet = this.getBet();
        // This check and the next one record the same full payouts; this one passes without
        // reading the account cash.
        if (MoneyUtils.isSmallThanAndEqual(allWinMoney, hostBet)) {
            for (QzdzPlayerExtraInfo winner : winners) {
                this.hostResultSummary.loseMoneyTo(winner.getUserId(), MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
            }
            this.hostResultSummary.calculateResult();
            return;
        }

        //地主本金加全部资产
        String hostCash = hostAccountModel.getCash();
        String totalHostMoney = MoneyUtils.add(hostCash, hostBet);
        //如果地主资产和本金足以支付赢家，那么直接赔
        if (MoneyUtils.isSmallThanAndEqual(allWinMoney, totalHostMoney)) {
            for (QzdzPlayerExtraInfo winner : winners) {
                this.hostResultSummary.loseMoneyTo(winner.getUserId(), MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
            }
            this.hostResultSummary.calculateResult();
            return;
        }

        //已经不够了，那么按照比例赔付，用地主本金+资产，去除以赢取之和等同比例赔付
        List<String> expectedWinnings = winners.stream().map(QzdzPlayerExtraInfo::getPureWin).collect(Collectors.toList());
        // The i-th share is applied to the i-th winner below, so winners and expectedWinnings must
        // keep the same order.
        List<String> realWinnings = ProportionalSplitter.splitCash(totalHostMoney, expectedWinnings);

        for (int i = 0; i < winners.size(); i++) {
            QzdzPlayerExtraInfo winner = winners.get(i);
            // Overwrites the guest's win and marks it reset, so later transfers and displays for
            // that guest use the reduced amount.
            winner.resetGuestWin(realWinnings.get(i));
            this.hostResultSummary.loseMoneyTo(winner.getUserId(), MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
        }

        this.hostResultSummary.calculateResult();
    }

    /**
     * Called only from recalculateWithGuests.
     */
    private void resetGuestWin(String realWin) {
        this.guestResultSummary.setWin(realWin);
        this.guestResultSummary.setReset(true);
    }

    /**
     * Host text per status. On LOSE the stake alone covers the loss when bet plus net is not
     * negative: bet 100, net -30 shows 70 returned and 30 lost, while net -150 shows the whole
     * stake lost and 50 taken from the wallet.
     */
    public String toHostSummaryDisplay(Locale locale) {
        YcResultStatus result = this.hostResultSummary.getYcResultStatus();
        StringBuilder sb = new StringBuilder();
        if (result == YcResultStatus.REVERT) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else if (result == YcResultStatus.LOSE) {
            if (!this.hostResultSummary.isLoseFromCash()) {
                // When the net loss equals the stake exactly nothing comes back, so only the loss
                // line appears.
                if (this.hostResultSummary.isRevertFromBet()) {
                    sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.hostResultSummary.getRevertPartInBet())))).append("\n");
                }
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale), MoneyUtils.formatMoney(MoneyUtils.toAbsolute(this.hostResultSummary.getWin())))).append("\n");
            } else {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_LOSE_TEMPLATE, locale), MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.bet)))).append("\n");
                sb.append(String.format(I18nUtils.getMessage(LanCode.WALLET_LOSS, locale), MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.hostResultSummary.getLosePartInCash())))).append("\n");
            }
        } else {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale), MoneyUtils.formatMoney(this.hostResultSummary.getWin()))).append("\n");
        }
        return sb.toString();
    }

    /**
     * Guest text per status; a WIN also shows the multiplier, which stays the hand's multiplier
     * even after a proportional cut of the win.
     */
    public String toGuestSummaryDisplay(Locale locale) {
        YcResultStatus result = this.guestResultSummary.getYcResultStatus();
        StringBuilder sb = new StringBuilder();
        if (result == YcResultStatus.REVERT) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else if (result == YcResultStatus.LOSE) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_LOSE_TEMPLATE, locale), MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale), MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.MULTIPLIER_TEMPLATE, locale), this.guestResultSummary.getMulti())).append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale), MoneyUtils.formatMoney(this.guestResultSummary.getWin()))).append("\n");
        }
        return sb.toString();
    }

    @Data
    private static class GuestResultSummary {
        private YcResultStatus ycResultStatus;
        private String win;
        private String multi;
        private boolean reset = false;

        /**
         * REVERT outcome with zero win and zero multiplier.
         */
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
         * The parameter named lose fills win for every status.
         */
        private static GuestResultSummary build(YcResultStatus resultStatus, String lose, String multi) {
            GuestResultSummary resultSummary = new GuestResultSummary();
            resultSummary.setYcResultStatus(resultStatus);
            resultSummary.setWin(lose);
            resultSummary.setMulti(multi);
            return resultSummary;
        }
    }

    @Data
    private static class HostResultSummary {
        private YcResultStatus ycResultStatus;
        private String bet;
        private String win;
        private Map<Long, String> earnMap = new HashMap<>();
        private Map<Long, String> lostMap = new HashMap<>();

        /**
         * True when the net loss exceeds the stake, so the wallet covers the rest.
         */
        public boolean isLoseFromCash() {
            return MoneyUtils.isSmallThan(MoneyUtils.add(this.bet, this.win), "0");
        }

        /**
         * True when some of the stake comes back after the result is applied.
         */
        public boolean isRevertFromBet() {
            return MoneyUtils.isBigThan(MoneyUtils.add(this.bet, this.win), "0");
        }

        public String getRevertPartInBet() {
            return MoneyUtils.add(this.bet, this.win);
        }

        /**
         * The wallet part of a loss, as a positive amount.
         */
        public String getLosePartInCash() {
            return MoneyUtils.toAbsolute(MoneyUtils.add(this.bet, this.win));
        }

        public void earnMoneyFrom(Long userId, String money) {
            this.earnMap.put(userId, money);
        }

        public void loseMoneyTo(Long userId, String money) {
            this.lostMap.put(userId, money);
        }

        /**
         * Net equals all earnings minus all payouts; positive sets WIN, the string "0" sets
         * REVERT, and anything else sets LOSE. Example: earnings 20 and 10 with a payout of 50
         * give -20 and LOSE.
         */
        public void calculateResult() {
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
                return;
            } else if ("0".equals(pureWin)) {
                this.ycResultStatus = YcResultStatus.REVERT;
                return;
            }
            this.ycResultStatus = YcResultStatus.LOSE;
        }
    }
}
