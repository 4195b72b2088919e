/*
 * Round state: the mode, the card pool and the host user id. init fills the pool from
 * PokerGenerator.generate52Pokers(1).
 */
package com.brabevia.game_bot.games.entity.qzdz;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.PokerGenerator;

import java.util.List;

import lombok.Data;

@Data
public class QzdzGameExtraInfo extends JsonFy {
    /**
     * Null until toSingleMode or toMultiMode runs, so both isSingleMode and isMultiMode are false
     * before then.
     */
    private ModeEnum mode;
    private List<String> pokerPool; // 牌池
    private Long hostUserId; // 庄家用户id

    /**
     * Removes the first card, so no card is dealt twice; on an empty pool List.remove(0) throws.
     */
    public String retrievePoker() {
        return pokerPool.remove(0);
    }

    public static QzdzGameExtraInfo init() {
        QzdzGameExtraInfo extra = new QzdzGameExtraInfo();
        List<String> allPokers = PokerGenerator.generate52Pokers(1);
        extra.setPokerPool(allPokers);
        return extra;
    }

    public void toSingleMode() {
        this.mode = ModeEnum.SINGLE;
    }

    public void toMultiMode() {
        this.mode = ModeEnum.MULTI;
    }

    public boolean isSingleMode() {
        return this.mode == ModeEnum.SINGLE;
    }

    public boolean isMultiMode() {
        return this.mode == ModeEnum.MULTI;
    }
}
