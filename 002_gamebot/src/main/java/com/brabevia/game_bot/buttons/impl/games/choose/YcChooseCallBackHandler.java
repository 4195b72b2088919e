/*
 * Binds the choice template to GameType.YC. Callback data prefixed with ButtonMsg.MOUSE's id is
 * looked up in ButtonMsg.animalsMap, and the choice value is the last character of the matched
 * button's name.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class YcChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.MOUSE.getId();
    }



    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.animalsMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.YC;
    }

    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        // For a three-character name, the third character is returned. Names must be non-empty,
        // since charAt(-1) would throw, and only the final UTF-16 unit is taken.
        String buttonName = buttonMsg.getName();
        //取按键名称的最后一个字符作为选择值
        String chooseValue =buttonName.charAt(buttonName.length()-1)+"";

        return chooseValue;
    }
}
