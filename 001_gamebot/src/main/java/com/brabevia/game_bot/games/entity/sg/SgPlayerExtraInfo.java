/*
 * Holds one player's hand as a list of card codes, grows it from a shared deck, and renders it as
 * bold HTML text for the player and for the host. Cards arrive through init, withDrawDeck or
 * addPoker. Once three or more are held, SgUtils works out the hand type and comparison from Card
 * objects built by toCards. The type also selects the payout multiplier in toWinMulti.
 */
package com.brabevia.game_bot.games.entity.sg;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;
import com.brabevia.game_bot.utils.SgUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

@Data
public class SgPlayerExtraInfo extends JsonFy implements Comparable<SgPlayerExtraInfo>{
    //扑克牌牌值
    private List<String> pokers;

    /**
     * Maps SgUtils hand types to payout multipliers kept as strings; for example SMALL_SG gives
     * "4", and any type not listed falls back to "1" in toWinMulti.
     */
    private static Map<String, String> multipMap = new HashMap<String, String>() {{
        put(SgUtils.BIG_SG, "8");
        put(SgUtils.SMALL_SG, "4");
        put(SgUtils.MIX_SG, "2");
    }};

    /**
     * Lists.newArrayList returns a mutable list, which the later adds from withDrawDeck and
     * addPoker need.
     */
    public static SgPlayerExtraInfo init(String poker){
        SgPlayerExtraInfo sgPlayerExtraInfo = new SgPlayerExtraInfo();
        sgPlayerExtraInfo.setPokers(Lists.newArrayList(poker));
        return  sgPlayerExtraInfo;
    }

    /**
     * Shows only the most recently added card; an empty hand throws IndexOutOfBoundsException.
     */
    public String newCardDisplay(){
        return PokerGenerator.toDisplayPoker(pokers.get(pokers.size() - 1));
    }

    /**
     * Removes two cards from the shared pool in place, so they can't be dealt again, and appends
     * them. The pool must hold at least three cards or the second remove throws. Unlike addPoker,
     * this does not check the three-card limit.
     */
    public void withDrawDeck(List<String> pokerPool){
        String remove1 = pokerPool.remove(0);
        String remove2 = pokerPool.remove(1);
        this.pokers.add(remove1);
        this.pokers.add(remove2);
    }

    /**
     * With three cards, the cards and the type name are bold, and a waiting-for-settlement tag is
     * added until the game ends. With fewer cards, a ready-to-draw tag is added before the end,
     * and after the end the plain, unbolded card text is returned.
     */
    public String toPlayerDisplay(boolean end, Locale locale){
        String collect = pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(" "));
        if (isThee()){
            String cardType = SgUtils.calculateSanGongType(toCards());
            String displayName = SgUtils.toDisplayName(cardType, locale);
            collect = boldWrap(collect + " " + TgHtmlUtil.wrapWithBracelet(displayName));
            if (!end){
                collect = collect + " " + TgHtmlUtil.wrapWithBracelet(I18nUtils.getMessage(LanCode.WAIT_SETTLEMENT, locale) + "\uD83D\uDD55");
            }
        }else {
            if (!end){
                collect = boldWrap(collect) + " " + TgHtmlUtil.wrapWithBracelet(I18nUtils.getMessage(LanCode.READY_TO_DRAW, locale) + "\uD83D\uDD55");
            }
        }

        return collect;
    }

    /**
     * The result is a JSON array of the card codes in hand order.
     */
    public String toChooseValue(){
        return GsonUtils.toJsonString(pokers);
    }

    private List<Card> toCards(){
       return pokers.stream().map(Card::of).collect(Collectors.toList());
    }

    public String toWinMulti(){
        return multipMap.getOrDefault(SgUtils.calculateSanGongType(toCards()), "1");
    }

    /**
     * Returns true at three or more cards; the type, multiplier and comparison code all expects a
     * full hand.
     */
    public boolean isThee(){
        return pokers.size() >= 3;
    }

    public void addPoker(String poker){
        // A fourth card is refused with a RuntimeException, so the hand stays at three through
        // this path.
        if (isThee()){
            throw new RuntimeException("手牌已经满三张");
        }
        pokers.add(poker);
    }

    /**
     * An opponent holding fewer than three cards always ranks below this hand. Otherwise the
     * result comes from SgUtils.compareHands on both card lists.
     */
    @Override
    public int compareTo(SgPlayerExtraInfo other) {
        if (other.getPokers().size() < 3){
            return 1;
        }
        return SgUtils.compareHands(this.toCards(), other.toCards());
    }

    /**
     * The host sees the type name in 『』 brackets only once the game has ended; before that, only
     * the bold cards are shown.
     */
    public String toHostDisplay(boolean end, Locale locale){
        String collect = pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(" "));
        if (end){
            String cardType = SgUtils.calculateSanGongType(toCards());
            String displayName = SgUtils.toDisplayName(cardType, locale);
            return boldWrap(collect + " 『" + displayName + "』");
        }else {
            return boldWrap(collect);
        }

    }

    private String boldWrap(String collect){
        return "<b>" + collect + "</b>";
    }

}
