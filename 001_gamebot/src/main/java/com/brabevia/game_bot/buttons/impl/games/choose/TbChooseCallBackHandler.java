/*
 * Binds the shared choose flow to GameType.QPNN, looking up taps in ButtonMsg.tbnnOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TbChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.TBNN_WANT.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.tbnnOnMap;
    }

    /**
     * Only games whose stored type resolves to QPNN pass the base type check here.
     */
    @Override
    protected GameType gameType() {
        return GameType.QPNN;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
