/*
 * Serialized with the type "/join_ddz", the press reaches the handler whose type() matches,
 * carrying gameId and chatId.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

/**
 * Callback payload of the 加入游戏 button.
 */
@Data
public class JoinEntity extends CallbackDispatcher.CommonData {
    private Long gameId;
    private Long chatId;

    @Override
    public String getType() {
        return "/join_ddz";
    }
}
