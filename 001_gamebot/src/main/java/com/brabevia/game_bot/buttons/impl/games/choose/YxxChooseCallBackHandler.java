/*
 * Plugs GameType.YXX into the shared choose-button flow: the handler is keyed by the YXX_FISH
 * button id, takes its choices from ButtonMsg.yxxMap, and reports a pick as the button's own value
 * without translation.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class YxxChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.YXX_FISH.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.yxxMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.YXX;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
