/*
 * Binds the shared choose flow to GameType.DZ, looking up taps in ButtonMsg.dzOnMap and passing on
 * the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DzChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * Whatever DZ button is tapped, the context's callbackCmd is DZ_ADD's id.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.DZ_ADD.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.dzOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.DZ;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
