/*
 * Multi-player and single-player modes, each with a fixed display name from getName() and a
 * LanCode that getName(Locale) resolves to localized text through I18nUtils.
 */
package com.brabevia.game_bot.games.entity.qzdz;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

public enum ModeEnum {
    MULTI("多人模式", LanCode.MULTI_PLAYER),
    SINGLE("单人模式", LanCode.SINGLE_PLAYER),
    ;

    private String name;
    private LanCode lanCode;

    ModeEnum(String name, LanCode lanCode) {
        this.name = name;
        this.lanCode = lanCode;
    }

    public String getName() {
        return name;
    }

    public String getName(Locale locale) {
        return I18nUtils.getMessage(this.lanCode, locale);
    }
}
