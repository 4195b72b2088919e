package com.brabevia.game_bot.utils;

import java.util.ArrayList;
import java.util.List;

public class TgHtmlUtil {

    /**
     * Only &, < and > are replaced, which is the set Telegram HTML parse mode requires; & goes
     * first so the entities produced later are not escaped again.
     */
    public static String htmlEscape(String input) {
        if (input == null) {
            return null;
        }
        String escaped = input.replace("&", "&amp;");
        escaped = escaped.replace("<", "&lt;");
        escaped = escaped.replace(">", "&gt;");
        return escaped;
    }

    /**
     * The argument is inserted as is, so escape user text before wrapping.
     */
    public static String wrapWithBold(String original) {
        return "<b>" + original + "</b>";
    }

    public static String wrapWithDel(String original) {
        return "<del>" + original + "</del>";
    }

    public static String wrapWithBracelet(String original) {
        return "『" + original + "』";
    }

    public static String wrapWithJoinUrl(String botUrl) {
        return String.format("%s?startgroup=true", botUrl);
    }

    /**
     * The @usernames of a text (one a line, or separated by spaces), without the @, in order; words
     * without a leading @ are skipped, so a text without any gives an empty list.
     */
    public static List<String> splitToUserNames(String text) {
        List<String> names = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            if (word.length() > 1 && word.startsWith("@")) {
                names.add(word.substring(1));
            }
        }
        return names;
    }
}
