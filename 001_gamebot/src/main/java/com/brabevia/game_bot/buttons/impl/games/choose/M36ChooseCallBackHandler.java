/*
 * Binds the shared choose flow to GameType.M_THREE_SIX, looking up taps in ButtonMsg.m36OnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class M36ChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * M_THREE_SIX_BACK's id is the callbackCmd for every tap, whichever button was pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.M_THREE_SIX_BACK.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.m36OnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.M_THREE_SIX;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
