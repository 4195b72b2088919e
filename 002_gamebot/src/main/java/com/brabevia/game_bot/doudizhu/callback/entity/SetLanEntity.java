/*
 * Callback payload carrying a lan value and a chat id, with "/setlanguage" as its type key.
 */
package com.brabevia.game_bot.doudizhu.callback.entity;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import lombok.Data;

@Data
public class SetLanEntity extends CallbackDispatcher.CommonData {
    private String lan;
    private Long chatId;

    @Override
    public String getType() {
        return "/setlanguage";
    }
}
