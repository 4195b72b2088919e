/*
 * Plugs GameType.YGNN into the shared choose-button flow: the handler is keyed by the YGNN_TIGER
 * button id, takes its choices from ButtonMsg.ygnnMap, and reports a pick as the button's own
 * value without translation.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class YgnnChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.YGNN_TIGER.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.ygnnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.YGNN;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
