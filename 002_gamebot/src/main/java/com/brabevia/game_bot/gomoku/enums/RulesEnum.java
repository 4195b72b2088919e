/*
 * Lists the opening rules; NONE has an empty label and no LanCode, so getDesc(Locale) returns an
 * empty string for it instead of calling stringify.
 */
package com.brabevia.game_bot.gomoku.enums;

import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

public enum RulesEnum {
    NONE("", null),
    RIF("三手交换|五手两打", LanCode.RIF),
    ;

    private String desc;
    private LanCode lanCode;

    RulesEnum(String desc, LanCode lanCode) {
        this.desc = desc;
        this.lanCode = lanCode;
    }

    public String getDesc(Locale locale) {
        if (lanCode == null) {
            return "";
        }
        return lanCode.stringify(locale);
    }

    public String getDesc() {
        return desc;
    }
}
