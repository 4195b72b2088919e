/*
 * Binds the shared choose flow to GameType.HH, looking up taps in ButtonMsg.hhMap and passing on
 * the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class HhdzChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.HH_CLUBS.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.hhMap;
    }

    /**
     * Only games whose stored type resolves to HH pass the base type check here.
     */
    @Override
    protected GameType gameType() {
        return GameType.HH;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
