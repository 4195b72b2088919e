/*
 * Default methods let any type with getCode and getMessage resolve its localized text, optionally
 * formatted with String.format arguments.
 */
package com.brabevia.game_bot.i18n;

import java.util.Locale;

public interface StringFy {
    default String stringify(Locale locale) {
        return I18nUtils.getMessage(this, locale);
    }

    default String stringify(Locale locale, Object... objects) {
        return String.format(I18nUtils.getMessage(this, locale),objects);
    }

    String getCode();
    String getMessage();
}
