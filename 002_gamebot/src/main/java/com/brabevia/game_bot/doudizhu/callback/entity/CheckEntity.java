/*
 * toJson stores "/check_ddz" as the type, so the dispatcher routes this gameId and chatId to the
 * handler registered under it.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

/**
 * Callback payload of the 查看手牌 button.
 */
@Data
public class CheckEntity extends CallbackDispatcher.CommonData {
    private Long gameId;
    private Long chatId;

    @Override
    public String getType() {
        return "/check_ddz";
    }
}
