/*
 * Red-packet split modes, each carrying an i18n message key; fromCode resolves user text against
 * either the constant name or that key, and getI18Name renders the key for a locale.
 */
package com.brabevia.game_bot.models.enums;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum RedPackMode {
    EVEN(LanCode.MONEY_RED_PACKET.getCode()), // 普通
    RANDOM(LanCode.MONEY_LUCKY_RED_PACKET.getCode()); // 拼手气

    private String name;

    RedPackMode(String name) {
        this.name = name;
    }

    public String getI18Name(Locale locale){
        return I18nUtils.getMessage(this.getName(),locale);
    }

    /**
     * Blank input returns null; otherwise matching is case-insensitive, so "even" and "EVEN" both
     * give EVEN, and unmatched text gives null.
     */
    public static RedPackMode fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (RedPackMode value : RedPackMode.values()) {
            if (value.name().equalsIgnoreCase(code)) { // 匹配name
                return value;
            }
            if (value.getName().equalsIgnoreCase(code)){
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
