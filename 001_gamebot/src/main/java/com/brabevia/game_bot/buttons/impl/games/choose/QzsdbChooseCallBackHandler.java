/*
 * Binds the shared choose flow to GameType.QZSDB, looking up taps in ButtonMsg.qzsdbOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 抢庄十点半
 */
@Component
public class QzsdbChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * QZSDB_DOUBLE's id is sent as callbackCmd for every tap, not only for that button.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.QZSDB_DOUBLE.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.qzsdbOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.QZSDB;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
