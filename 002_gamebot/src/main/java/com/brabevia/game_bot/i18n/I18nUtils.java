/*
 * Resolves message keys through the messages resource bundle and can render text as Java unicode
 * escapes.
 */
package com.brabevia.game_bot.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class I18nUtils {
    public static String getMessage(String key, Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
        return bundle.getString(key);
    }

    /**
     * Blank bundle text, including whitespace only, falls back to the code's built-in message.
     */
    public static String getMessage(StringFy code, Locale locale) {
        String message = getMessage(code.getCode(), locale);
        if(StringUtils.isBlank(message)) {
            return code.getMessage();
        }
        return message;
    }

    public static String unicodePrint(String text) {
        if (text == null) {
            return null;
        }

        StringBuilder unicodeStr = new StringBuilder();

        for (char c : text.toCharArray()) {
            // Each UTF-16 unit becomes backslash-u plus four lowercase hex digits; for example,
            // 'A' (65) gives u0041.
            unicodeStr.append(String.format("\\u%04x",(int)c));
        }

        return unicodeStr.toString();
    }
}
