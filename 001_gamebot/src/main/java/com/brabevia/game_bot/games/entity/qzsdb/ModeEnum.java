/*
 * Enumerates the two play modes, multiplayer and single-player; each constant carries a fixed
 * display name and a message key that getName(Locale) resolves through I18nUtils for the caller's
 * locale.
 */
package com.brabevia.game_bot.games.entity.qzsdb;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

/**
 * @see QzsdbGameExtraInfo
 */
public enum ModeEnum {
	MULTI("多人模式", LanCode.MULTI_PLAYER),

	SINGLE("单人模式", LanCode.SINGLE_PLAYER),;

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
		return I18nUtils.getMessage(lanCode, locale);
	}
}
