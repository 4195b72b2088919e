/*
 * Binds the shared choose flow to GameType.BJL, looking up taps in ButtonMsg.bjlMap and passing on
 * the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class BjlChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * Every BJL tap carries BJL_HOST_WIN's id as callbackCmd, whichever button was pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.BJL_HOST_WIN.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.bjlMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.BJL;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
