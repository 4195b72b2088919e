/*
 * Possible bet results: win, lose, full revert and half revert. Each carries a fixed Chinese
 * description and a language key for localized text.
 */
package com.brabevia.game_bot.enums;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum YcResultStatus {
    WIN("赢", LanCode.WIN),
    LOSE("输", LanCode.LOSE),
    REVERT("回退", LanCode.REVERT),
    REVERT_HALF("回退一半", LanCode.REVERT_HALF),
    ;
    //结果：赢、输、回退、回退一半
    private String desc;
    private LanCode lanCode;

    YcResultStatus(String desc, LanCode lanCode) {
        this.desc = desc;
        this.lanCode = lanCode;
    }

    public String getDesc() {
        return desc;
    }
    /**
     * Localized counterpart of getDesc(). It resolves lanCode in the given locale through
     * I18nUtils.
     */
    public String getDesc(Locale locale) {
        return I18nUtils.getMessage(lanCode, locale);
    }

    /**
     * Matches the constant name case-insensitively, not the description, so "win" gives WIN but
     * "赢" gives null. Blank input also gives null.
     */
    public static YcResultStatus fromCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (YcResultStatus value : YcResultStatus.values()) {
            if (StringUtils.equalsIgnoreCase(code, value.name())) {
                return value;
            }
        }
        return null;
    }

    public LanCode getLanCode() {
        return lanCode;
    }
}
