/*
 * Configures the shared choose-button handling for GameType.YC: it is keyed by the MOUSE button
 * id, offers ButtonMsg.animalsMap as its choices, and reports a pick through TwelveSxGame's
 * value-to-name lookup.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.games.impl.TwelveSxGame;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class YcChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.MOUSE.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.animalsMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.YC;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        String value = buttonMsg.getValue();
        // Unlike the YGNN, YXX and ZJH handlers, the button's raw value is not returned directly
        // but looked up in value2NameMap.
        return TwelveSxGame.value2NameMap.get(value);
    }
}
