/*
 * Turns language codes into the Locale objects the bot supports and gives each a flag icon,
 * falling back to simplified Chinese for anything unknown or unreadable. fromLanCode checks parsed
 * tags against supportedLans, while getIcon looks in lanIconMap, which covers only some of those
 * locales.
 */
package com.brabevia.game_bot.utils;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleUtil {

    private static final Logger log = LoggerFactory.getLogger(LocaleUtil.class);

    /**
     * Locales that fromLanCode accepts. Locale equality needs every field to match, so a plain
     * "en" is not Locale.US.
     */
    private static Set<Locale> supportedLans = Sets.newHashSet(
            Locale.SIMPLIFIED_CHINESE
            , Locale.TRADITIONAL_CHINESE
            , Locale.US
            , Locale.JAPAN
            , Locale.KOREA
            , new Locale("vi", "VN") // 越南语 (Vietnamese)
            , new Locale("th", "TH") // 泰语 (Thai)
            , new Locale("ru", "RU") // 俄语 (Russian)
    );

    /**
     * Only simplified Chinese, traditional Chinese, US English and Vietnamese have icons here; the
     * other supported locales, Japanese, Korean, Thai and Russian, get the default locale's icon
     * from getIcon.
     */
    private static Map<Locale, String> lanIconMap = new HashMap<Locale, String>() {
        {
            put(Locale.SIMPLIFIED_CHINESE, "🇨🇳🇹🇼");
            put(Locale.TRADITIONAL_CHINESE, "🇨🇳🇹🇼");
            put(Locale.US, "🇬🇧");
            put(new Locale("vi", "VN"), "🇻🇳");
        }
    };

    public static String getIcon(Locale locale) {
        return lanIconMap.getOrDefault(locale, lanIconMap.get(getDefault()));
    }

    /**
     * Takes the underscore form, such as "zh_CN". The -1 limit keeps empty trailing parts, so
     * "zh_" gives language zh with an empty country, and four or more parts throw
     * IllegalArgumentException. Nothing here checks supportedLans.
     */
    public static Locale fromLan(String lan) {
        String[] parts = lan.split("_", -1);
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]); // Language only
            case 2:
                return new Locale(parts[0], parts[1]); // Language and Country
            case 3:
                return new Locale(parts[0], parts[1], parts[2]); // Language, Country, and Variant
            default:
                throw new IllegalArgumentException("Invalid locale format: " + lan);
        }
    }

    /**
     * Matches zh_CN or zh_TW exactly, so a Locale with language zh alone does not count as
     * Chinese.
     */
    public static boolean isChinese(final Locale locale) {
        return isSimpleChinese(locale) || isTradChinese(locale);
    }

    public static boolean isSimpleChinese(final Locale locale) {
        return Locale.SIMPLIFIED_CHINESE.equals(locale);
    }

    public static boolean isTradChinese(final Locale locale) {
        return Locale.TRADITIONAL_CHINESE.equals(locale);
    }

    public static Locale getDefault() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    public static Locale getSimpleCN() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    public static Locale getTradCN() {
        return Locale.TRADITIONAL_CHINESE;
    }

    public static Locale getJapan() {
        return Locale.JAPAN;
    }

    public static Locale getEnglish() {
        return Locale.US;
    }

    public static Locale getKorea() {
        return Locale.KOREA;
    }

    public static Locale getRussian() {
        return new Locale("ru", "RU"); // 俄语 (Russian)
    }

    public static Locale getVietnamese() {
        return new Locale("vi", "VN"); // 越南语 (Vietnamese)
    }

    public static Locale getThailand() {
        return new Locale("th", "TH"); // 泰语 (Thai)
    }


    public static Locale getDefault(String languageCode) {
        return fromLanCode(languageCode);
    }

    /**
     * Takes a hyphenated BCP 47 tag: "en-US" yields Locale.US. A tag outside supportedLans, such
     * as "fr-FR", logs a warning and returns simplified Chinese. A null code, whose
     * NullPointerException is caught, also falls back to simplified Chinese.
     */
    public static Locale fromLanCode(String languageCode) {
        try {
            Locale locale = Locale.forLanguageTag(languageCode);
            if (supportedLans.contains(locale)) {
                return locale;
            }
            log.warn("cant find supported lan code ");
            return getDefault();
        } catch (Exception e) {
            log.warn("error parse language code " + languageCode + ": ", e);
            return getDefault();
        }
    }

}
