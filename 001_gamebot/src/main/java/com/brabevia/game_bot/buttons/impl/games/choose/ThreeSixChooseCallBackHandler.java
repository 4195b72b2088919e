/*
 * Binds the shared choose flow to GameType.THREE_SIX, looking up taps in ButtonMsg.threeSixOnMap
 * and passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 幸运36
 */
@Component
public class ThreeSixChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * THREE_SIX_BACK's id is sent as callbackCmd for every tap, not only when that button is
     * pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.THREE_SIX_BACK.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.threeSixOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.THREE_SIX;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
