/*
 * Parses a language-button value plus an id into a model. A "_P" suffix marks a private chat, and
 * a "_G" or "_P" suffix is stripped before the locale lookup. The full value is looked up in
 * ButtonMsg.lanOnMap. getUserId and getGroupId return the same uid but first check the chat kind.
 */
package com.brabevia.game_bot.models.language;

import com.google.common.base.Preconditions;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.Locale;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class LanguageModel {

    private boolean isPrivate;
    private String uid;
    private Locale language;
    private ButtonMsg buttonMsg;

    /**
     * buttonValue must be non-null, since endsWith is called on it; a value with neither suffix
     * counts as a group chat.
     */
    public static LanguageModel init(String buttonValue, String uid) {
        LanguageModel languageModel = new LanguageModel();

        languageModel.setLanguage(toLocale(buttonValue));
        languageModel.setPrivate(buttonValue.endsWith("_P"));
        languageModel.setUid(uid);
        languageModel.setButtonMsg(toButtonMsg(buttonValue));
        return languageModel;
    }

    /**
     * Exact, case-sensitive match on the full value, suffix included; no match gives null.
     */
    private static ButtonMsg toButtonMsg(String buttonValue) {
        ButtonMsg buttonMsg = null;
        for (Map.Entry<String, ButtonMsg> entry : ButtonMsg.lanOnMap.entrySet()) {
            if (entry.getKey().equals(buttonValue)) {
                return entry.getValue();
            }
        }
        return buttonMsg;
    }

    // strips the group/private suffix ("_G" / "_P") before resolving the locale
    private static Locale toLocale(String buttonValue) {
        String localeStr = buttonValue;
        if (buttonValue.endsWith("_G")) {
            localeStr = StringUtils.substringBeforeLast(buttonValue, "_G");
        } else if (buttonValue.endsWith("_P")) {
            localeStr = StringUtils.substringBeforeLast(buttonValue, "_P");
        }
        return LocaleUtil.fromLan(localeStr);
    }

    /**
     * Throws IllegalArgumentException unless the model is private; getGroupId requires the
     * opposite.
     */
    public String getUserId() {
        Preconditions.checkArgument(isPrivate);
        return uid;
    }

    public String getGroupId() {
        Preconditions.checkArgument(!isPrivate);
        return uid;
    }
}
