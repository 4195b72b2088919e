package com.brabevia.game_bot.utils;

public class MarkdownV2EscapeUtil {

    /**
     * Characters Telegram's MarkdownV2 parse mode reserves; each must be preceded by a backslash
     * when it is meant literally. The backslash itself is escaped first.
     */
    private static final String RESERVED = "\\_*[]()~`>#+-=|{}.!";

    /**
     * Escapes text so it shows literally in a MarkdownV2 message, e.g. "a_b (1)." becomes
     * "a\_b \(1\)\.". A null input gives an empty string so that names missing a part never show
     * as "null".
     */
    public static String escapeMarkdown(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // One pass over the input, so the backslashes added here are never escaped again, and
            // a literal backslash becomes two.
            if (RESERVED.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
