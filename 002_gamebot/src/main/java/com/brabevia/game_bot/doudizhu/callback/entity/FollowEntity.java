/*
 * Callback payload for a bid, carrying the game id and the bet score and reporting "/follow_ddz"
 * as its type key.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

@Data
public class FollowEntity extends CallbackDispatcher.CommonData {
    private Long gameId;
    private int betScore;

    @Override
    public String getType() {
        return "/follow_ddz";
    }


}
