/*
 * Binds the shared choose flow to GameType.JSDZ, looking up taps in ButtonMsg.jsdzOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 极速对子
 */
@Component
public class JsDzChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * JSDZ_DOUBLE's id is the callbackCmd for each tap, whichever JSDZ button was pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.JSDZ_DOUBLE.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.jsdzOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.JSDZ;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
