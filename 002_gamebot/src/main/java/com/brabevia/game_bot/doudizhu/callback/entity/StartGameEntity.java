/*
 * Only gameId travels with this press; "/start_ddz", written as the type by toJson, selects its
 * handler.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

/**
 * Callback payload of the 叫分结束后开始对局 button.
 */
@Data
public class StartGameEntity extends CallbackDispatcher.CommonData {
    private Long gameId;

    @Override
    public String getType() {
        return "/start_ddz";
    }
}
