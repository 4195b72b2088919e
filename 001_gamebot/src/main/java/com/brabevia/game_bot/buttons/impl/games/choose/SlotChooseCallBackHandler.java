/*
 * Binds the shared choose flow to GameType.SLOT, looking up taps in ButtonMsg.slotOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SlotChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * TOGGLE's id becomes callbackCmd for every slot tap, even when another button was pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.TOGGLE.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.slotOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.SLOT;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
