/*
 * Tracks the card state of one hold'em round as string card codes: a pool, the public cards and a
 * stage code. init fills the pool and sets INIT. retrievePokers then deals two cards per player
 * from the pool front. Each nextStage call moves one stage forward, moving cards from the pool
 * front to the public cards, so calls must follow deal order.
 */
package com.brabevia.game_bot.games.entity;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.enums.DzGameStage;
import com.brabevia.game_bot.utils.Card;
import com.brabevia.game_bot.utils.PokerGenerator;
import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

@Data
public class DzGameExtraInfo extends JsonFy {
    /**
     * Maps each stage code to the stage after it; SHOWDOWN has no entry, so it is the last stage
     * nextStage can reach.
     */
    private static Map<String, DzGameStage> stageMap = new HashMap<String, DzGameStage>() {{
        put(DzGameStage.INIT.getCode(), DzGameStage.PRE_FLOP);
        put(DzGameStage.PRE_FLOP.getCode(), DzGameStage.FLOP);
        put(DzGameStage.FLOP.getCode(), DzGameStage.TURN);
        put(DzGameStage.TURN.getCode(), DzGameStage.RIVER);
        put(DzGameStage.RIVER.getCode(), DzGameStage.SHOWDOWN);
    }};
    //牌池子
    private List<String> pokerPool;
    //公共牌
    private List<String> publicPokers;
    //当前阶段
    private String stage;


    /**
     * Returns a new round at INIT with an empty, mutable public list; the pool holds whatever
     * PokerGenerator produces for deckCount.
     */
    public static DzGameExtraInfo init(int deckCount) {
        List<String> allPokers = PokerGenerator.generate52Pokers(deckCount);
        DzGameExtraInfo extraInfo = new DzGameExtraInfo();
        extraInfo.setPokerPool(allPokers);
        extraInfo.setPublicPokers(Lists.newArrayList());
        extraInfo.setStage(DzGameStage.INIT.getCode());
        return extraInfo;
    }

    public List<Card> getPublicPokersAsCard() {
        return publicPokers.stream().map(Card::of).collect(Collectors.toList());
    }

    public String toPublicDisplay() {
        // Null or empty public cards, as before the flop, show the waiting placeholder text
        // instead of an empty string.
        if (CollectionUtils.isEmpty(this.publicPokers))
            return "\uD83D\uDD58待翻牌";
        return publicPokers.stream().map(PokerGenerator::toDisplayPoker).collect(Collectors.joining(", "));
    }

    public String toStageDisplay() {
        return DzGameStage.fromCode(stage).getDisplay();
    }

    public List<String> retrievePokers(int playersNum) {
        int pokersToTake = playersNum * 2;
        // Deals from the front: with 3 players the first 6 pool entries are returned as a view,
        // and the pool becomes entries 6 onward. Too few cards makes subList throw
        // IndexOutOfBoundsException.
        List<String> playerPokers = pokerPool.subList(0, pokersToTake);
        pokerPool = pokerPool.subList(pokersToTake, pokerPool.size());
        return playerPokers;

    }

    public void nextStage() {
        // An unknown code, or a call after SHOWDOWN, finds no entry, and checkNotNull throws
        // NullPointerException before stage changes.
        DzGameStage nextStage = stageMap.get(stage);
        Preconditions.checkNotNull(nextStage, "next stage is null");
        stage = nextStage.getCode();
        if (nextStage == DzGameStage.PRE_FLOP)
            return;
        if (nextStage == DzGameStage.FLOP) {
            // Flop copies the first three pool cards, so publicPokers does not share the pool's
            // backing list.
            publicPokers = Lists.newArrayList(pokerPool.subList(0, 3));
            pokerPool = pokerPool.subList(3, pokerPool.size());
            return;
        }
        if (nextStage == DzGameStage.TURN) {
            // remove(0) on the pool's subList view writes through to its backing list; publicPokers
            // is a separate list.
            String newPoker = pokerPool.remove(0);
            publicPokers.add(newPoker);
            return;
        }
        if (nextStage == DzGameStage.RIVER) {
            String newPoker = pokerPool.remove(0);
            publicPokers.add(newPoker);
            return;
        }
        if (nextStage == DzGameStage.SHOWDOWN)
            return;

        throw new RuntimeException("current stage is unknown");
    }

    public DzGameStage getCurrentStage() {
        return DzGameStage.fromCode(stage);
    }

}
