/*
 * Binds the shared choose flow to GameType.FQ, looking up taps in ButtonMsg.fqMap and passing on
 * the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FqChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.FQ_RABBIT.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.fqMap;
    }

    /**
     * A game whose stored type is not FQ gets the unsupported-type hint instead.
     */
    @Override
    protected GameType gameType() {
        return GameType.FQ;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
