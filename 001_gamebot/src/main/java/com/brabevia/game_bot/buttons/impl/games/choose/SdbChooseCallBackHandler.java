/*
 * Binds the shared choose flow to GameType.SDB, looking up taps in ButtonMsg.sdbOnMap and passing
 * on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SdbChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * Whatever SDB button is tapped, the context's callbackCmd is SDB_WANT's id.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.SDB_WANT.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.sdbOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.SDB;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
