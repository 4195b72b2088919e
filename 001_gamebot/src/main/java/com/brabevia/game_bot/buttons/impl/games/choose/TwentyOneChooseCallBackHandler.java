/*
 * Binds the shared choose flow to GameType.TWENTY_ONE, looking up taps in ButtonMsg.twentyOnMap
 * and passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 21
 */
@Component
public class TwentyOneChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.TWENTY_ONE_PROTECT.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.twentyOnMap;
    }

    /**
     * A game whose stored type is not TWENTY_ONE gets the unsupported-type hint instead of being
     * forwarded.
     */
    @Override
    protected GameType gameType() {
        return GameType.TWENTY_ONE;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
