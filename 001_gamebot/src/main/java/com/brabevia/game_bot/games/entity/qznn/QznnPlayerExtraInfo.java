/*
 * Holds one player's state in a card round scored by NnUtils: two dealt cards, up to three extra
 * draws, the stake and doubling flags. From that state it builds display text and settlement
 * amounts. Players are created through init or initHost, each of which takes two cards from the
 * game, and addNewPoker appends draws until isStop holds. Each guest calls judge against the
 * host's info to fill its GuestResultSummary. The host's recalculateWithGuests then reads those
 * guest results, caps payouts at host wallet plus host bet, and fills HostResultSummary. The
 * transfer and display methods read these summaries, so they are meaningful only after that
 * sequence.
 */
package com.brabevia.game_bot.games.entity.qznn;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.NnUtils;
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
public class QznnPlayerExtraInfo extends JsonFy {

    /**
     * Payout multiplier for each hand name; judge looks up the name returned by
     * NnUtils.calculateNiuNiuCards, so keys must match those names exactly. Values range from 1 to
     * 10, e.g. a winning hand with multiplier 5 on bet "100" yields win "500".
     */
    private static Map<String, Integer> multipMap = new HashMap<String, Integer>() {{
        put("五小牛", 10);
        put("炸弹", 6);
        put("五花牛", 5);
        put("四花牛", 4);
        put("牛牛", 2);

        put("牛九", 1);
        put("牛八", 1);
        put("牛七", 1);
        put("牛六", 1);
        put("牛五", 1);
        put("牛四", 1);
        put("牛三", 1);
        put("牛二", 1);
        put("牛一", 1);
        put("无牛", 1);
    }};

    // 区分庄家
    private boolean isHost = false;

    // 前2张牌
    private List<String> yourPokers = new ArrayList<>();

    // 后3张牌
    private List<String> extraPokers = new ArrayList<>();

    // 赌注
    private String bet;

    // 用户id
    private Long userId;

    // 是否翻倍
    private boolean isDoubled = false;

    // 是否超级翻倍
    private boolean isSuperDoubled = false;

    // 客结结果汇总
    private GuestResultSummary guestResultSummary = new GuestResultSummary();

    // 主结结果汇总
    private HostResultSummary hostResultSummary = new HostResultSummary();

    /**
     * Each call takes two cards from the game through retrievePoker, so the order in which players
     * are created decides who receives which cards. The host flag set here decides which summary
     * getResult reads.
     */
    private static QznnPlayerExtraInfo init(QznnGameExtraInfo gameExtraInfo, Long userId, String betCash, boolean isHost) {
        QznnPlayerExtraInfo qznnPlayerExtraInfo = new QznnPlayerExtraInfo();
        qznnPlayerExtraInfo.getYourPokers().add(gameExtraInfo.retrievePoker());
        qznnPlayerExtraInfo.getYourPokers().add(gameExtraInfo.retrievePoker());
        qznnPlayerExtraInfo.setBet(betCash);
        qznnPlayerExtraInfo.setHost(isHost);
        qznnPlayerExtraInfo.setUserId(userId);
        return qznnPlayerExtraInfo;
    }

    public static QznnPlayerExtraInfo init(QznnGameExtraInfo gameExtraInfo, Long userId, String betCash) {
        return init(gameExtraInfo, userId, betCash, false);
    }

    public static QznnPlayerExtraInfo initHost(QznnGameExtraInfo gameExtraInfo, Long userId, String betCash) {
        return init(gameExtraInfo, userId, betCash, true);
    }

    /**
     * True only between creation and the first extra draw.
     */
    public boolean isCurrentTwoCard() {
        return yourPokers.size() == 2 && CollectionUtils.isEmpty(extraPokers);
    }

    /**
     * Adds newAddBetCash to the current stake rather than multiplying it; times only chooses a
     * flag. Example: bet "100", newAddBetCash "100", times 2 gives bet "200" and isDoubled true.
     * Times 4 sets isSuperDoubled, and any other value adds money without setting a flag.
     */
    public void doubleBet(String newAddBetCash, int times){
        this.bet = MoneyUtils.add(this.bet, newAddBetCash);

        if (times == 2){
            this.isDoubled = true;
        } else if (times == 4){
            this.isSuperDoubled = true;
        }
    }

    /**
     * JSON array of raw card strings, dealt cards first, then extra draws.
     */
    public String toChoose() {
        List<String> pokers = new ArrayList<>();
        pokers.addAll(yourPokers);
        pokers.addAll(extraPokers);
        return GsonUtils.toJsonString(pokers);
    }

    /**
     * Comma-separated display form of every held card; each list is checked first, so an empty or
     * null extraPokers just contributes nothing.
     */
    public String toCheckDisplay(){
        List<String> pokers = new ArrayList<>();
        // 添加玩家所有牌
        if (CollectionUtils.isNotEmpty(yourPokers)) {
            pokers.addAll(yourPokers);
        } if (CollectionUtils.isNotEmpty(extraPokers)) {
            pokers.addAll(extraPokers);
        }
        return pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
    }

    /**
     * Bots, before the end, show two joker icons for the dealt cards followed by their extra
     * cards; at the end, every card. Humans at the end show every card; otherwise two joker icons,
     * any extra cards, and a bold status tag.
     */
    public String toChooseDisplay(boolean isEnd, Locale locale) {
        List<String> pokers = new ArrayList<>();
        // 已抽的牌-固定不能修改
        if (CollectionUtils.isNotEmpty(yourPokers)) {
            pokers.addAll(yourPokers);
        }

        if (this.isBot()) {
            if (isEnd) {
                pokers.addAll(extraPokers);
                return pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
            } else {
                return PokerGenerator.toJokerIcon() +  ", " + PokerGenerator.toJokerIcon() + ", " + extraPokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
            }
        } else {
            if (CollectionUtils.isNotEmpty(extraPokers)) {
                pokers.addAll(extraPokers);
            }
            if (isEnd) {
                return pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
            } else {
                String collect = PokerGenerator.toJokerIcon() +  ", " + PokerGenerator.toJokerIcon();

                // Status tag: ready-to-draw while fewer than three extra cards are held,
                // completed-hand once all three are drawn. Example: one extra card gives "icon,
                // icon, card" plus the ready-to-draw tag.
                if(CollectionUtils.isEmpty(extraPokers)) {
                    return collect + TgHtmlUtil.wrapWithBold(" [ ⏱ " + I18nUtils.getMessage(LanCode.READY_TO_DRAW, locale) + " ]");
                } else if (extraPokers.size() < 3) {
                    return collect + ", " + extraPokers
                            .stream()
                            .map(PokerGenerator::toDisplayPoker)
                            .collect(Collectors.joining(", ")) +
                            TgHtmlUtil.wrapWithBold(" [ ⏱ " + I18nUtils.getMessage(LanCode.READY_TO_DRAW, locale) + " ]");
                } else {
                    return collect + ", " + extraPokers
                            .stream()
                            .map(PokerGenerator::toDisplayPoker)
                            .collect(Collectors.joining(", ")) +
                            TgHtmlUtil.wrapWithBold(" [ " + I18nUtils.getMessage(LanCode.COMPLETED_HAND, locale) + " ✅ ]");
                }
            }
        }
    }

    /**
     * Bots are identified by a negative userId; userId must be set, because unboxing a null Long
     * here throws NullPointerException.
     */
    public boolean isBot(){
        return userId < 0L;
    }

    /**
     * Bots count as stopped at once; humans stop only when holding two dealt plus three extra
     * cards, five in total.
     */
    public boolean isStop(){
        if (this.isBot()){
            return true;
        }
        return yourPokers.size() == 2 && CollectionUtils.isNotEmpty(extraPokers) && extraPokers.size() == 3;
    }

    /**
     * The size check runs after the append, so a fourth extra card is already in the list when
     * IllegalArgumentException is thrown.
     */
    public void addNewPoker(String newPoker){
        if (extraPokers == null){
            extraPokers = new ArrayList<>();
        }
        extraPokers.add(newPoker);
        Preconditions.checkArgument(extraPokers.size() <= 3, "impossible size of extra poker");
    }

    /**
     * Joins dealt and extra cards, strips each to its scored part through toPokerNums, and asks
     * NnUtils for the hand name; the overload below passes a locale for a translated name.
     */
    public String toPokerType(){
        List<String> pokers = Lists.newArrayList(yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)){
            pokers.addAll(extraPokers);
        }

        return NnUtils.calculateNiuNiu(toPokerNums(pokers));
    }

    public String toPokerType(Locale locale){
        List<String> pokers = Lists.newArrayList(yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)){
            pokers.addAll(extraPokers);
        }

        return NnUtils.calculateNiuNiu(toPokerNums(pokers), locale);
    }

    /**
     * Drops the first two characters of every card string, and NnUtils scores what remains; each
     * card string must have at least two characters, or substring throws.
     */
    private List<String> toPokerNums(List<String> pokerList){
        return pokerList.stream().map(x -> x.substring(2)).collect(Collectors.toList());
    }

    /**
     * Converts every held card to a Card through Card.of, dealt cards first; judge uses this list
     * for both hands.
     */
    public List<Card> getAllPokers(){
        ArrayList<String> strings = Lists.newArrayList(yourPokers);
        if (CollectionUtils.isNotEmpty(extraPokers)){
            strings.addAll(extraPokers);
        }

        return strings.stream().map(Card::of).collect(Collectors.toList());
    }

    /**
     * Returns 1, 0 or -1 from the guest's point of view and stores the matching
     * GuestResultSummary. The same-type check runs first, and when it holds the guest loses the
     * bet without compareCards being called. Only the guest's own hand picks the multiplier: bet
     * "50" with a multiplier-4 hand gives win "200", multi "4".
     */
    public int judge(QznnPlayerExtraInfo hostExtraInfo) {
        if (NnUtils.isSameTypeCards(this.getAllPokers(), hostExtraInfo.getAllPokers())) {
            this.guestResultSummary = GuestResultSummary.lose(this.bet);
            return -1;
        } else {
            int compareResult = NnUtils.compareCards(this.getAllPokers(), hostExtraInfo.getAllPokers());
            if (compareResult == 0) {
                this.guestResultSummary = GuestResultSummary.even();
                return 0;
            } else if (compareResult > 0) {
                String cardType = NnUtils.calculateNiuNiuCards(this.getAllPokers());
                Integer multi = multipMap.get(cardType);
                this.guestResultSummary = GuestResultSummary.win(
                        MoneyUtils.multiplyDecimal(this.bet,  String.valueOf(multi)),
                        String.valueOf(multi)
                );
                return 1;
            } else {
                this.guestResultSummary = GuestResultSummary.lose(this.bet);
                return -1;
            }
        }
    }

    /**
     * Amount returned to the guest's balance: on WIN, win plus bet (win 200, bet 50 gives 250); on
     * LOSE, "0"; on REVERT or a null status, the bet as a refund.
     */
    public String getMoneyTransferToSelf() {
        final YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            return MoneyUtils.add(this.guestResultSummary.win, this.bet);
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            return "0";
        } else {
            return bet;
        }
    }

    /**
     * Net change for the guest: the win on WIN, the bet with a "-" prefixed as text on LOSE, and
     * "0" otherwise; recalculateWithGuests sums these to get the winners' total.
     */
    public String getPureWin() {
        final YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            return this.guestResultSummary.win;
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            return "-" + this.bet;
        } else {
            return "0";
        }
    }

    /**
     * Host-side mirror of a guest result: the negated win, the bet, or "0"; callers apply
     * MoneyUtils.toAbsolute before recording it.
     */
    public String getMoneyTransferToHost() {
        final YcResultStatus ycResultStatus = this.guestResultSummary.getYcResultStatus();
        if (ycResultStatus == YcResultStatus.WIN) {
            return "-" + this.guestResultSummary.win;
        } else if (ycResultStatus == YcResultStatus.LOSE) {
            return bet;
        } else {
            return "0";
        }
    }

    /**
     * For a settled host, bet plus net win for both WIN and LOSE, since win is negative on a loss:
     * bet 1000 and win -300 gives 700. REVERT gives back the bet.
     */
    public String getHostMoneyTransfer() {
        final YcResultStatus ycResultStatus = this.hostResultSummary.ycResultStatus;
        if (ycResultStatus == YcResultStatus.WIN || ycResultStatus == YcResultStatus.LOSE) {
            return MoneyUtils.add(this.hostResultSummary.win, bet);
        } else {
            return bet;
        }
    }

    /**
     * Net host result set by calculateResult; it stays null until recalculateWithGuests has run.
     */
    public String getHostPureWin() {
        return this.hostResultSummary.win;
    }

    /**
     * Chooses the summary by role, so a guest's status comes from judge and the host's from
     * recalculateWithGuests.
     */
    public YcResultStatus getResult() {
        if (this.isHost) {
            return this.hostResultSummary.ycResultStatus;
        } else {
            return this.guestResultSummary.ycResultStatus;
        }
    }

    /**
     * Call on the host's info after judge has run on every guest; an empty guest list throws
     * IllegalArgumentException. REVERT guests are skipped, LOSE guests add their bet to earnMap,
     * and every other status goes into winners.
     */
    public void recalculateWithGuests(List<QznnPlayerExtraInfo> allGuestPlayInfos, AccountModel hostAccountModel) {
        // 汇总结果
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(allGuestPlayInfos), "all guests info should not be empty");

        // A fresh summary on every call keeps earnMap and lostMap from carrying entries over from
        // an earlier run.
        this.hostResultSummary = new HostResultSummary();
        this.hostResultSummary.setBet(this.bet);
        // 过滤不是纯输的人
        List<QznnPlayerExtraInfo> winners = new ArrayList<>();
        for (QznnPlayerExtraInfo guestPlayInfo : allGuestPlayInfos) {
            final YcResultStatus result = guestPlayInfo.getResult();
            final Long guestUserId = guestPlayInfo.getUserId();

            if (result == YcResultStatus.REVERT) {
                continue;
            } else if (result == YcResultStatus.LOSE) {
                // 主结从输家赚取的金额
                this.hostResultSummary.earnMoneyFrom(guestUserId,
                        MoneyUtils.toAbsolute(guestPlayInfo.getMoneyTransferToHost()));
                continue;
            }
            winners.add(guestPlayInfo);
        }
        // winners的总币值小于等于 钱包 + bet 时， 玩家的输赢不变
        // winners的总币值大于 钱包 + bet 时， 对winners按比例分配
        // 如果没有人赢
        if (CollectionUtils.isEmpty(winners)) {
            // With no winners, the host's net is just the sum of the losers' bets.
            this.hostResultSummary.calculateResult();
            return;
        }

        // 计算赢家的总赢额
        String allWinMoney = "0";
        // Total the winners expect, summed from getPureWin.
        for (QznnPlayerExtraInfo winner : winners) {
            allWinMoney = MoneyUtils.add(allWinMoney, winner.getPureWin());
        }

        // 赢家总额不超过主结的赌注
        final String hostBet = this.getBet();
        // If the winners' total fits within the host bet, each winner is paid in full and the
        // host's loss never reaches the wallet.
        if (MoneyUtils.isSmallThanAndEqual(allWinMoney, hostBet)) {
            for (QznnPlayerExtraInfo winner : winners) {
                this.hostResultSummary.loseMoneyTo(winner.getUserId(),
                        MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
            }
            this.hostResultSummary.calculateResult();
            return;
        }

        // 主结亏钱
        final String hostCash = hostAccountModel.getCash();
        final String totalHostMoney = MoneyUtils.add(hostCash, hostBet);
        // If the total fits within wallet cash plus bet, winners are still paid in full; the part
        // above the bet shows up in toHostSummaryDisplay as a wallet loss.
        if (MoneyUtils.isSmallThanAndEqual(allWinMoney, totalHostMoney)) {
            for (QznnPlayerExtraInfo winner : winners) {
                this.hostResultSummary.loseMoneyTo(winner.getUserId(),
                        MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
            }
            this.hostResultSummary.calculateResult();
            return;
        }

        // 主结要给玩家分钱
        List<String> expectedWinnings = winners.stream().map(QznnPlayerExtraInfo::getPureWin).collect(Collectors.toList());
        // 资产按比例分给玩家
        List<String> realWinnings = ProportionalSplitter.splitCash(totalHostMoney, expectedWinnings);

        // Index i pairs each winner with the splitCash result at the same position. resetGuestWin
        // runs before getMoneyTransferToHost, so the host records the capped amount, and the
        // guest's own transfers and display also use it.
        for (int i = 0; i < winners.size(); i++) {
            QznnPlayerExtraInfo winner = winners.get(i);
            winner.resetGuestWin(realWinnings.get(i));
            this.hostResultSummary.loseMoneyTo(
                    winner.getUserId(), MoneyUtils.toAbsolute(winner.getMoneyTransferToHost()));
        }
        this.hostResultSummary.calculateResult();
    }

    /**
     * Overwrites the guest's win with the capped amount and sets the reset flag; the status stays
     * WIN.
     */
    private void resetGuestWin(String realWin) {
        this.guestResultSummary.setWin(realWin);
        this.guestResultSummary.setReset(true);
    }

    /**
     * Shows change to the host's balance. On a loss where bet plus win is below zero, the whole
     * bet and the excess from the wallet are shown: bet 200, win -300 shows a wallet loss of 100.
     * When it is above zero, the returned remainder is shown: win -50 shows 150 revoked and a loss
     * of 50.
     */
    public String toHostSummaryDisplay(Locale locale) {
        // 计算的是结算金额buy余额的变动，不是结算结果的赢钱
        final YcResultStatus result = hostResultSummary.getYcResultStatus();
        StringBuilder sb = new StringBuilder();
        if (result == YcResultStatus.REVERT) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
                    MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else if (result == YcResultStatus.LOSE) {
            if (this.hostResultSummary.isLoseFromCash()) {
                sb.append(String.format(I18nUtils.getMessage(LanCode.BET_LOSE_TEMPLATE, locale),
                        MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.bet)))).append("\n");
                sb.append(String.format(I18nUtils.getMessage(LanCode.WALLET_LOSS, locale),
                        MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.hostResultSummary.getLosePartInCash())))).append("\n");
            } else {
                if (this.hostResultSummary.isRevertFromBet()) {
                    sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
                            MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.hostResultSummary.getRevertPartInBet())))).append("\n");
                }
                sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_LOSE_TEMPLATE, locale),
                        MoneyUtils.formatMoney(
                                MoneyUtils.toAbsolute(this.hostResultSummary.getWin())
                        ))).append("\n");
            }
        } else {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale),
                    MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale),
                    MoneyUtils.formatMoney(this.hostResultSummary.getWin()))).append("\n");
        }
        return sb.toString();
    }

    /**
     * Guest view: a refund line on REVERT, the lost bet on LOSE, and on any other status the
     * refunded bet, the multiplier and the win.
     */
    public String toGuestSummaryDisplay(Locale locale) {
        // 计算的是结算金额buy余额的变动，不是结算结果的赢钱
        final YcResultStatus result = guestResultSummary.getYcResultStatus();
        StringBuilder sb = new StringBuilder();
        if (result == YcResultStatus.REVERT) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REVOKE_TEMPLATE, locale),
                    MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else if (result == YcResultStatus.LOSE) {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_LOSE_TEMPLATE, locale),
                    MoneyUtils.wrapLose(MoneyUtils.formatMoney(this.getBet())))).append("\n");
        } else {
            sb.append(String.format(I18nUtils.getMessage(LanCode.BET_REFUND_TEMPLATE, locale),
                    MoneyUtils.wrapWin(MoneyUtils.formatMoney(this.getBet())))).append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.MULTIPLIER_TEMPLATE, locale),
                    this.guestResultSummary.getMulti())).append("\n");
            sb.append(String.format(I18nUtils.getMessage(LanCode.BOLD_WIN_TEMPLATE, locale),
                    MoneyUtils.formatMoney(this.guestResultSummary.getWin()))).append("\n");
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
         * A draw maps to REVERT with zero amount and multiplier, so the guest's bet is refunded.
         */
        public static GuestResultSummary even() {
            return GuestResultSummary.build(YcResultStatus.REVERT, "0", "0");
        }

        public static GuestResultSummary win(String win, String multi) {
            return GuestResultSummary.build(YcResultStatus.WIN, win, multi);
        }

        public static GuestResultSummary lose(String lose) {
            // The lost bet is stored as a positive amount with multiplier "1"; getPureWin and
            // getMoneyTransferToHost supply the sign.
            return GuestResultSummary.build(YcResultStatus.LOSE, lose, "1");
        }

        /**
         * The parameter named lose is stored in the win field for every status.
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
         * Win is negative on a loss, so bet plus win below zero means the loss went past the bet
         * into the wallet.
         */
        public boolean isLoseFromCash() {
            return MoneyUtils.isSmallThan(MoneyUtils.add(this.bet, this.win), "0");
        }

        public String getLosePartInCash() {
            return MoneyUtils.toAbsolute(MoneyUtils.add(this.bet, this.win));
        }

        /**
         * Bet plus win above zero means part of the host bet survives the loss and is returned.
         */
        public boolean isRevertFromBet() {
            return MoneyUtils.isBigThan(MoneyUtils.add(this.bet, this.win), "0");
        }

        public String getRevertPartInBet() {
            return MoneyUtils.add(this.bet, this.win);
        }

        /**
         * HashMap.put replaces an earlier entry for the same user id instead of adding to it;
         * loseMoneyTo behaves the same way.
         */
        public void earnMoneyFrom(Long userId, String money) {
            earnMap.put(userId, money);
        }

        public void loseMoneyTo(Long userId, String money) {
            lostMap.put(userId, money);
        }

        /**
         * Net equals all earnings minus all losses, and the status comes from its sign. pureWin
         * starts as the literal "0", so with both maps empty the result is REVERT.
         */
        public void calculateResult() {
            String pureWin = "0";
            for (String earn : earnMap.values()) {
                pureWin = MoneyUtils.add(pureWin, earn);
            }

            for (String lose : lostMap.values()) {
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
