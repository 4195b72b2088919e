/*
 * Holds the shared card pool for one game, filled by init from PokerGenerator, from which the host
 * and player infos take their cards. retrieveCard hands out cards from the front of the list, so
 * deals follow list order, and removeCard takes named cards out so that manual picks are not dealt
 * again.
 */
package com.brabevia.game_bot.games.entity.jsdz;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;

/**
 * 游戏扩展信息
 *
 */
@Data
public class JsdzGameExtraInfo extends JsonFy {
    private List<String> pokerPools;

    public static JsdzGameExtraInfo init(){
        List<String> pokerPools = PokerGenerator.generate52Pokers();
        JsdzGameExtraInfo jsdzGameExtraInfo = new JsdzGameExtraInfo();
        jsdzGameExtraInfo.setPokerPools(pokerPools);
        return jsdzGameExtraInfo;
    }


    public String retrieveCard(){
        if (CollectionUtils.isNotEmpty(pokerPools)) {
            // Removing index 0 returns the head card, and a null or empty pool yields null, which
            // every caller checks before adding the card to a hand.
            return pokerPools.remove(0);
        }
        return null;
    }


    public void removeCard(String card){
        if (CollectionUtils.isNotEmpty(pokerPools)) {
             pokerPools.remove(card);
        }
    }

}
