/*
 * Binds the shared choose flow to GameType.TWO_EIGHT, looking up taps in ButtonMsg.lucky28Map and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 幸运28
 */
@Component
public class TwentyEightChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * Whatever button is tapped, the context's callbackCmd is LUCKY_ZERO's id.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.LUCKY_ZERO.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.lucky28Map;
    }

    @Override
    protected GameType gameType() {
        return GameType.TWO_EIGHT;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
