/*
 * Binds the shared choose flow to GameType.LHD, looking up taps in ButtonMsg.lhdMap and passing on
 * the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 龙虎斗
 */
@Component
public class LhdChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.LHD_DRAGON.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.lhdMap;
    }

    /**
     * A game stored with any type other than LHD is answered with the unsupported-type hint.
     */
    @Override
    protected GameType gameType() {
        return GameType.LHD;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
