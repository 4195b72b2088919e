/*
 * Keeps the host's hand: init deals two cards from the shared pool into yourPoker, and three cards
 * later go to extraPoker, either dealt with withDrawThreeCard or named with
 * manualWithDrawThreeCard. getAllPokers joins both lists into Card objects that the player's judge
 * compares against. The display methods render the hand through localized templates.
 * toChooseDisplay hides the extra cards, while toDisplayEnd shows them together with the evaluated
 * hand type. init must run before the other methods because they expect yourPoker to be set.
 */
package com.brabevia.game_bot.games.entity.jsdz;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.DzPokerComparator;
import com.brabevia.game_bot.utils.GsonUtils;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

/**
 * 庄额外信息
 *
 */
@Data
public class JsdzHostExtraInfo extends JsonFy {
    private List<String> yourPoker;

    private List<String> extraPoker;

    /**
     * Each draw is null-checked, so a pool that runs out gives the host fewer than two cards
     * rather than null entries.
     */
    public static JsdzHostExtraInfo init(JsdzGameExtraInfo gameExtraInfo) {

        JsdzHostExtraInfo jsdzHostExtraInfo = new JsdzHostExtraInfo();
        jsdzHostExtraInfo.setYourPoker(new ArrayList<>());
        String oneCard = gameExtraInfo.retrieveCard();
        if (oneCard != null) {
            jsdzHostExtraInfo.getYourPoker().add(oneCard);
        }
        if ((oneCard = gameExtraInfo.retrieveCard()) != null) {
            jsdzHostExtraInfo.getYourPoker().add(oneCard);
        }
        return jsdzHostExtraInfo;
    }


    /**
     * Replaces any earlier extra cards with up to three cards dealt from the front of the pool; as
     * in init, fewer are added once the pool is empty.
     */
    public void withDrawThreeCard(JsdzGameExtraInfo gameExtraInfo){
        setExtraPoker(new ArrayList<>());
        String oneCard = gameExtraInfo.retrieveCard();
        if (oneCard != null) {
            getExtraPoker().add(oneCard);
        }
        if ((oneCard = gameExtraInfo.retrieveCard()) != null) {
            getExtraPoker().add(oneCard);
        }
        if ((oneCard = gameExtraInfo.retrieveCard()) != null) {
            getExtraPoker().add(oneCard);
        }
    }

    /**
     * Sets the three extra cards to the given values in that order and removes each one from the
     * pool so it cannot be dealt again; the values are added as given, and removing a card that is
     * not in the pool leaves the pool unchanged.
     */
    public void manualWithDrawThreeCard(JsdzGameExtraInfo gameExtraInfo,String cardThree,String cardFour,String cardFive){
        setExtraPoker(new ArrayList<>());
        getExtraPoker().add(cardThree);
        getExtraPoker().add(cardFour);
        getExtraPoker().add(cardFive);
        gameExtraInfo.removeCard(cardThree);
        gameExtraInfo.removeCard(cardFour);
        gameExtraInfo.removeCard(cardFive);
    }


    /**
     * Works on a copy of yourPoker so that appending extraPoker does not change the field; before
     * the extra draw, the result holds only the two own cards.
     */
    public List<Card> getAllPokers(){
        ArrayList<String> strings = Lists.newArrayList(yourPoker);
        if(CollectionUtils.isNotEmpty(extraPoker)){
            strings.addAll(extraPoker);
        }
        return strings.stream().map(Card::of).collect(Collectors.toList());
    }


    /**
     * Builds a five-card hand from the own cards plus the three given cards without touching
     * extraPoker or the pool.
     */
    public List<Card> getAllMockPokers(String cardOne,String cardTwo,String cardThree){
        ArrayList<String> strings = Lists.newArrayList(yourPoker);
        strings.add(cardOne);
        strings.add(cardTwo);
        strings.add(cardThree);
        return strings.stream().map(Card::of).collect(Collectors.toList());
    }


    /**
     * Lists the own cards followed by exactly three joker icons in place of the extra cards, so
     * the extra cards stay hidden even after they are drawn; two own cards give five
     * comma-separated items.
     */
    public String toChooseDisplay(Locale locale) {
        List<String> pokers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(yourPoker)) {
            pokers.addAll(yourPoker);
        }
        return String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TEMPLATE, locale),
                pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", ")) + ", " + PokerGenerator.toJokerIcon() + ", " + PokerGenerator.toJokerIcon() + ", " + PokerGenerator.toJokerIcon());
    }

    /**
     * The first line lists every held card, and the second names the hand type that
     * DzPokerComparator evaluates from getAllPokers for the locale.
     */
    public String toDisplayEnd(Locale locale) {
        List<String> pokers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(yourPoker)) {
            pokers.addAll(yourPoker);
        }
        if (CollectionUtils.isNotEmpty(extraPoker)) {
            pokers.addAll(extraPoker);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TEMPLATE, locale),
                pokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "))))
                .append("\n");
        sb.append(String.format(I18nUtils.getMessage(LanCode.PLAYER_HAND_TYPE_TEMPLATE, locale),
                DzPokerComparator.evaluateHand(getAllPokers(), locale)));

        return sb.toString();
    }

    /**
     * Returns one flat JSON array with the own cards first, unlike the player's toChoose, which
     * nests two lists.
     */
    public String toChoose(){
        List<String> pokers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(yourPoker)) {
            pokers.addAll(yourPoker);
        }
        if (CollectionUtils.isNotEmpty(extraPoker)) {
            pokers.addAll(extraPoker);
        }
        return  GsonUtils.toJsonString(pokers);
    }

}
