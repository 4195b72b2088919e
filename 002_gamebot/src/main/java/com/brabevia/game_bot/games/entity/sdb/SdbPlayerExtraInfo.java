/*
 * Tracks one player's hand in a draw-until-you-stop card game: the list of cards plus two flags,
 * stopped and blown up. Cards enter through init, wantPoker or withDrawDeck. The last two re-check
 * the hand with SdbUtils after each change, which keeps the flags in step with the cards. Nothing
 * here clears either flag once it is set. The display methods render the same list as bold HTML,
 * with the host view hiding the total until the round ends, and compareTo ranks hands through
 * SdbUtils.compare.
 */
package com.brabevia.game_bot.games.entity.sdb;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SdbUtils;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class SdbPlayerExtraInfo extends JsonFy implements Comparable<SdbPlayerExtraInfo> {

    private List<String> pokers;
    /**
     * Every place in this class that sets this flag also sets isStop, so a blown-up hand here is
     * also a stopped one.
     */
    private boolean isBlowUp;
    private boolean isStop;

    public String toChooseValue() {
        return GsonUtils.toJsonString(pokers);
    }

    @Override
    public int compareTo(SdbPlayerExtraInfo other) {
        return SdbUtils.compare(pokers, other.getPokers());
    }

    /**
     * Starts the hand with one card in a growable list, so later calls that add cards work.
     */
    public static SdbPlayerExtraInfo init(String poker) {
        SdbPlayerExtraInfo sdbPlayerExtraInfo = new SdbPlayerExtraInfo();
        sdbPlayerExtraInfo.setPokers(Lists.newArrayList(poker));
        return sdbPlayerExtraInfo;
    }

    public boolean isStop() {
        return isStop;
    }

    public void stop() {
        this.isStop = true;
    }

    /**
     * Refuses a card once the hand is blown up or stopped. Otherwise it adds the card and then
     * checks the hand. Going over the limit reported by SdbUtils.isHigherThanTenHalf stops the
     * hand and marks it blown up. A five-small hand only stops.
     */
    public void wantPoker(String poker) {
        if (isBlowUp) {
            throw new RuntimeException("已经爆牌，无法再要新牌");
        }
        if (isStop) {
            throw new RuntimeException("已停牌，无法再要新牌");
        }
        pokers.add(poker);
        // 点数超过了限制
        if (SdbUtils.isHigherThanTenHalf(pokers)) {
            isStop = true;
            isBlowUp = true;
        } else if (SdbUtils.isFiveSmall(pokers)) {
            // 五个小直接停牌
            isStop = true;
        }
    }

    /**
     * Shows only the most recent card; an empty hand throws IndexOutOfBoundsException.
     */
    public String newCardDisplay() {
        return PokerGenerator.toDisplayHidePoker() + pokers.get(pokers.size() - 1);
    }

    /**
     * Lets SdbUtils.withdrawDeck change the hand from the shared pool. It then runs the same limit
     * and five-small checks as wantPoker, but without that method's guard against a stopped or
     * blown-up hand.
     */
    public void withDrawDeck(List<String> pokerPool) {
        SdbUtils.withdrawDeck(pokers, pokerPool);
        // 判断超过了限制的点数
        if (SdbUtils.isHigherThanTenHalf(pokers)) {
            isStop = true;
            isBlowUp = true;
        } else if (SdbUtils.isFiveSmall(pokers)) {
            // 五个小直接停牌
            isStop = true;
        }
    }


    /**
     * Before the end, only the cards are shown. At the end, a five-small hand shows its label in
     * place of the total, and a blown-up tag follows in either case.
     */
    public String toHostDisplay(boolean end) {
        if (!end) {
            String collect = pokers.stream()
                    .map(x -> PokerGenerator.toDisplayHidePoker() + x)
                    .collect(Collectors.joining(" "));
            return boldWrap(collect);
        }
        String collect = pokers.stream()
                .map(x -> PokerGenerator.toDisplayHidePoker() + x)
                .collect(Collectors.joining(" "));
        if (SdbUtils.isFiveSmall(pokers)) {
            collect += " (\uD83E\uDD21五小) ";
        } else {
            collect += " 总点数：";
            collect += " " + SdbUtils.scoreToChinese(SdbUtils.calculateScore(pokers));
        }
        if (isBlowUp) {
            collect += " (\uD83D\uDCA3爆牌)";
        }
        return boldWrap(collect);
    }


    public String toPlayerDisplay(boolean end) {
        String collect = pokers.stream()
                .map(x -> PokerGenerator.toDisplayHidePoker() + x)
                .collect(Collectors.joining(" "));
        if (SdbUtils.isFiveSmall(pokers)) {
            collect += " (\uD83E\uDD21五小) ";
        } else {
            collect += " 总点数：";
            collect += " " + SdbUtils.scoreToChinese(SdbUtils.calculateScore(pokers));
        }
        if (isBlowUp) {
            collect += " (\uD83D\uDCA3爆牌)";
        }
        // A status icon appears only mid-round: one icon for a stopped hand and another for a hand
        // still drawing.
        if (!end) {
            if (isStop) {
                collect += " \uD83D\uDD14";
            } else {
                collect += " \uD83D\uDD5B";
            }
        }
        return boldWrap(collect);
    }

    private String boldWrap(String collect) {
        return "<b>" + collect + "</b>";
    }
}
