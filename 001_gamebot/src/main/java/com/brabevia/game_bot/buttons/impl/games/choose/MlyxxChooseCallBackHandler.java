/*
 * Binds the shared choose flow to GameType.MLYXX, looking up taps in ButtonMsg.mlyxxOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MlyxxChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.MLYXX_CHICKEN.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.mlyxxOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.MLYXX;
    }

    /**
     * The button's value becomes chooseValue unchanged, so values in mlyxxOnMap must be what the
     * game handler expects.
     */
    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
