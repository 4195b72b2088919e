/*
 * Stores a game's base call and its three leftover cards; init returns an instance with baseCall 0
 * and all three cards null.
 */
package com.brabevia.game_bot.doudizhu.model;

import com.brabevia.game_bot.games.entity.JsonFy;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 游戏的额外信息.
 */
@Data
public class DdzExtraModel extends JsonFy{
    private int baseCall;

    /**底牌.*/
    private Card one;
    private Card two;
    private Card three;

    /**
     * Builds a new list in the order one, three, two; null cards are added as they are.
     */
    public List<Card> getCards() {
        List<Card> cards = new ArrayList<>();
        cards.add(one);
        cards.add(three);
        cards.add(two);
        return cards;
    }

    public static DdzExtraModel init() {
        return new DdzExtraModel();
    }
}
