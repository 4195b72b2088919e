/*
 * Binds the shared choose flow to GameType.QZDZ, looking up taps in ButtonMsg.qzdzOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 抢庄对子
 */
@Component
public class QzdzChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * QZDZ_DOUBLE's id becomes callbackCmd for each tap, even when another QZDZ button was
     * pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.QZDZ_DOUBLE.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.qzdzOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.QZDZ;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
