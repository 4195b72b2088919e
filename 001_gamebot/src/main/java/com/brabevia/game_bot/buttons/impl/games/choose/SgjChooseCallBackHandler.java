/*
 * Binds the shared choose flow to GameType.SGJ, looking up taps in ButtonMsg.sgjMap and passing on
 * the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 水果机
 */
@Component
public class SgjChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * SGJ_APPLE's id is the callbackCmd for every SGJ tap, whichever button was pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.SGJ_APPLE.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.sgjMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.SGJ;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
