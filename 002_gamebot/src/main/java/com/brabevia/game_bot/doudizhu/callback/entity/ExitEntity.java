/*
 * toJson writes "/exit_ddz" into the type field, and CallbackDispatcher uses that to pass gameId
 * and chatId to the matching handler.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

/**
 * Callback payload of the 退出游戏 button.
 */
@Data
public class ExitEntity extends CallbackDispatcher.CommonData {
    private Long gameId;
    private Long chatId;

    @Override
    public String getType() {
        return "/exit_ddz";
    }
}
