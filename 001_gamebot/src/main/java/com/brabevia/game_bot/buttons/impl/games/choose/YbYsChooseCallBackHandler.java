/*
 * Binds the shared choose flow to GameType.YBYS, looking up taps in ButtonMsg.specialOnMap. Unlike
 * the handlers that pass on a button's value, it takes the chosen value from the button's name.
 */
package com.brabevia.game_bot.buttons.impl.games.choose;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class YbYsChooseCallBackHandler extends BaseChooseCallBackHandler {

    @Override
    public String callbackData() {
        return ButtonMsg.KIRIN.getId();
    }

    @Override
    protected Map<String, ButtonMsg> getButtonMap() {
        return ButtonMsg.specialOnMap;
    }

    @Override
    protected GameType gameType() {
        return GameType.YBYS;
    }

    /**
     * 分隔按钮取其值，其余按钮取名称中最后一个空格之后的部分
     * @param buttonMsg
     * @return
     */
    @Override
    protected String getYourChooseValue(ButtonMsg buttonMsg) {
        // SEPARATOR is checked first, so it yields its value instead of going through the name
        // split.
        if (buttonMsg == ButtonMsg.SEPARATOR) {
            return ButtonMsg.SEPARATOR.getValue();
        }
        String buttonName = buttonMsg.getName();
        // For a name "A B C" this yields "C". StringUtils returns an empty string when the name
        // has no space or ends in one, and null for a null name.
        return StringUtils.substringAfterLast(buttonName, " ");
    }
}
