/*
 * toJson puts "/start_call_ddz" in the type field, so the dispatcher reads gameId and chatId back
 * for that handler.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

/**
 * Callback payload of the 开始叫分 button.
 */
@Data
public class StartCallEntity extends CallbackDispatcher.CommonData {
    private Long gameId;
    private Long chatId;

    @Override
    public String getType() {
        return "/start_call_ddz";
    }
}
