/*
 * It carries only gameId; toJson stamps "/not_follow_ddz" as the type, which the dispatcher uses
 * to pick the handler.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

/**
 * Callback payload of the 不叫 button.
 */
@Data
public class NotFollowEntity extends CallbackDispatcher.CommonData {
    private Long gameId;

    @Override
    public String getType() {
        return "/not_follow_ddz";
    }
}
