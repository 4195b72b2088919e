/*
 * Binds the shared choose flow to GameType.JSSH, looking up taps in ButtonMsg.shMap and passing on
 * the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ShChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.SH_SMALL.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.shMap;
    }

    /**
     * Only games whose stored type resolves to JSSH are forwarded; other types get the
     * unsupported-type hint.
     */
    @Override
    protected GameType gameType() {
        return GameType.JSSH;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
