/*
 * Checks the message bundles for every LanCode and DdzLanCode entry. In each language listed in
 * LanCode.lanCodes, a message must resolve to non-blank text, carry the same format specifiers as
 * its getMessage text, and format with dummy arguments. A second test checks that the default
 * locale comes from LocaleUtil rather than from the JVM.
 */
package com.brabevia.game_bot.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brabevia.game_bot.utils.LocaleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LanCodeBundleTest {

    /**
     * Matches a Formatter specifier: an optional argument index, flags, width, precision and the
     * conversion letter, with %% included.
     */
    private static final Pattern SPECIFIER = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");

    private static List<String> specifiers(String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = SPECIFIER.matcher(text);
        while (matcher.find()) {
            found.add(matcher.group());
        }
        // Sorted, so a translation may place its specifiers in another order and still match.
        found.sort(null);
        return found;
    }

    @Test
    void everyTextResolvesAndFormatsInEveryPickedLanguage() {
        List<StringFy> codes = new ArrayList<>(Arrays.asList(LanCode.values()));
        codes.addAll(Arrays.asList(DdzLanCode.values()));
        for (String lan : LanCode.lanCodes) {
            Locale locale = LocaleUtil.fromLan(lan);
            for (StringFy code : codes) {
                String text = I18nUtils.getMessage(code, locale);
                String where = lan + " " + code;
                assertFalse(text.isBlank(), where);
                List<String> expected = specifiers(code.getMessage());
                assertEquals(expected, specifiers(text), where);
                if (!expected.isEmpty()) {
                    // One string "x" per specifier found; the test fails if stringify throws.
                    Object[] args = Stream.generate(() -> "x").limit(expected.size()).toArray();
                    code.stringify(locale, args);
                }
            }
        }
    }

    @Test
    void theDefaultLanguageDoesNotFallBackToTheMachinesLocale() {
        // The JVM default is saved and restored in finally, so other tests keep their locale.
        Locale machine = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // Even with the JVM set to US, LocaleUtil.getDefault() yields the getMessage text,
            // while the US locale yields different text.
            assertEquals(LanCode.BOT_NAME.getMessage(), LanCode.BOT_NAME.stringify(LocaleUtil.getDefault()));
            assertFalse(LanCode.BOT_NAME.getMessage().equals(LanCode.BOT_NAME.stringify(Locale.US)));
        } finally {
            Locale.setDefault(machine);
        }
    }
}
