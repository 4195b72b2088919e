/*
 * Binds the shared choose flow to GameType.DICES, looking up taps in ButtonMsg.diceOnMap and
 * passing on the matched button's value.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 骰子
 */
@Component
public class DiceChooseCallBackHandler extends BaseChooseCallBackHandler {

    /**
     * The DICE_BZ id becomes callbackCmd for each dice tap, even when another button was pressed.
     */
    @Override
    public String callbackData() {
        return ButtonMsg.DICE_BZ.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.diceOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.DICES;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        return buttonMsg.getValue();
    }
}
