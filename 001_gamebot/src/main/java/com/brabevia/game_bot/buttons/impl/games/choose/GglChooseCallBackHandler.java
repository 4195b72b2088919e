/*
 * Binds the shared choose flow to GameType.GGL, looking up taps in ButtonMsg.gglOnMap and passing
 * on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GglChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * GGL_ONE_BLOCK's id is sent as callbackCmd for every GGL tap, not just that button.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.GGL_ONE_BLOCK.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.gglOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.GGL;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
