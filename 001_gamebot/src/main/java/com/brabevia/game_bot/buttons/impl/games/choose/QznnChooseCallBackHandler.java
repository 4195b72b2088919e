/*
 * Binds the shared choose flow to GameType.QZNN, looking up taps in ButtonMsg.qznnOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 抢庄牛牛
 */
@Component
public class QznnChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.QZNN_DOUBLE.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.qznnOnMap;
    }

    /**
     * A game whose stored type is not QZNN gets the unsupported-type hint instead.
     */
    @Override
    protected GameType gameType() {
        return GameType.QZNN;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
