/*
 * Lists the two play modes, FREE and FORBID; getDesc(Locale) returns localized text through the
 * constant's LanCode, while getDesc() returns the fixed Chinese label.
 */
package com.brabevia.game_bot.gomoku.enums;

import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

public enum ModeEnum {
    FREE("无禁手", LanCode.FREE),
    FORBID("有禁手", LanCode.FORBID),
    ;

    String desc;
    LanCode lanCode;

    ModeEnum(String desc, LanCode lanCode) {
        this.desc = desc;
        this.lanCode = lanCode;
    }

    public String getDesc(Locale locale) {
        return lanCode.stringify(locale);
    }

    public String getDesc() {
        return desc;
    }

    public LanCode getLanCode() {
        return lanCode;
    }
}
