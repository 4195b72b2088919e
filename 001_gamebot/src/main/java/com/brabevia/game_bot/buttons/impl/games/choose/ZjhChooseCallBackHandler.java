/*
 * Plugs GameType.ZJH into the shared choose-button flow: the handler is keyed by the ZJH_ONE_TIME
 * button id, takes its choices from ButtonMsg.zjhMap, and reports a pick as the button's own value
 * without translation.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ZjhChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.ZJH_ONE_TIME.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.zjhMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.ZJH;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
