/*
 * Holds one player's hand for a three-card game, and renders and ranks it. A hand starts with one
 * card from init and grows through addPoker or withDrawDeck. It counts as complete at three or
 * more cards. Card types and ranking come from SgUtils, working on Card objects parsed from the
 * stored strings, and toWinMulti maps the type to a payout multiplier.
 */
package com.brabevia.game_bot.games.entity.sg;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SgUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class SgPlayerExtraInfo extends JsonFy implements Comparable<SgPlayerExtraInfo> {

    /**
     * Only type 三公 pays 1.5; every other type falls back to 1 in toWinMulti.
     */
    private static Map<String, String> multipMap = new HashMap<String, String>() {{
        put("三公", "1.5");
    }};

    private List<String> pokers;

    public static SgPlayerExtraInfo init(String poker) {
        SgPlayerExtraInfo sgPlayerExtraInfo = new SgPlayerExtraInfo();
        sgPlayerExtraInfo.setPokers(Lists.newArrayList(poker));
        return sgPlayerExtraInfo;
    }

    public String newCardDisplay() {
        return PokerGenerator.toDisplayPoker(pokers.get(pokers.size() - 1));
    }

    /**
     * Takes two cards from the front of the pool without checking the hand size. After the first
     * removal the list shifts left, so remove(1) takes the card that was third, and the pool needs
     * at least three cards. Example: pool [A, B, C, D] adds A and C to the hand and leaves [B, D].
     */
    public void withDrawDeck(List<String> pokerPool) {
        String remove1 = pokerPool.remove(0);
        String remove2 = pokerPool.remove(1);
        pokers.add(remove1);
        pokers.add(remove2);
    }


    /**
     * A complete hand shows its type name in bold, plus a pending-settlement note mid-round. An
     * incomplete hand gets a waiting-for-card note mid-round, and at the end it is returned as
     * plain cards without bold.
     */
    public String toPlayerDisplay(boolean end) {
        String collect = pokers.stream()
                .map(PokerGenerator::toDisplayPoker)
                .collect(Collectors.joining(" "));
        if (isThee()) {
            String cardType = SgUtils.calculateSanGongType(toCards());
            String displayName = SgUtils.toDisplayName(cardType);
            collect = boldWrap(collect + " [" + displayName + "]");
            if (!end) {
                collect = collect + " 待结算\uD83D\uDD55";
            }
        } else {
            if (!end) {
                collect = boldWrap(collect) + " 待拿牌\uD83D\uDD55";
            }
        }
        return collect;
    }

    public String toChooseValue() {
        return GsonUtils.toJsonString(pokers);
    }

    private List<Card> toCards() {
        return pokers.stream().map(Card::of)
                .collect(Collectors.toList());
    }

    public String toWinMulti() {
        return multipMap.getOrDefault(SgUtils.calculateSanGongType(toCards()), "1");
    }

    public boolean isThee() {
        return pokers.size() >= 3;
    }

    /**
     * Throws once the hand holds three cards, so addPoker alone never grows it past three.
     */
    public void addPoker(String poker) {
        if (isThee()) {
            throw new RuntimeException("手牌已经满三张");
        }
        pokers.add(poker);
    }

    /**
     * An opponent with fewer than three cards always ranks below this hand, whatever this hand
     * holds; otherwise SgUtils.compareHands decides.
     */
    @Override
    public int compareTo(SgPlayerExtraInfo other) {
        if (other.getPokers().size() < 3) {
            return 1;
        }
        return SgUtils.compareHands(toCards(), other.toCards());
    }

    public String toHostDisplay(boolean end) {
        String collect = pokers.stream()
                .map(PokerGenerator::toDisplayPoker)
                .collect(Collectors.joining(" "));
        // The type name is revealed to the host only at the end.
        if (end) {
            String cardType = SgUtils.calculateSanGongType(toCards());
            String displayName = SgUtils.toDisplayName(cardType);
            return boldWrap(collect + "[" + displayName + "]");
        }
        return boldWrap(collect);
    }

    private String boldWrap(String collect) {
        return "<b>" + collect + "</b>";
    }
}
