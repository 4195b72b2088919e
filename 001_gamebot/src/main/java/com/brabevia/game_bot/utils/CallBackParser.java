package com.brabevia.game_bot.utils;

import com.brabevia.game_bot.models.language.LanguageModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

public class CallBackParser {

    /**
     * Builds "cmd^uuid^value". None of the parts may contain '^', or parse will split them
     * differently.
     */
    public static String generate(String cmd, String uuid, String value) {
        return cmd + '^' + uuid + "^" + value;
    }

    public static String generate(String cmd, String uuid) {
        return cmd + '^' + uuid;
    }

    /**
     * StringUtils.split treats adjacent '^' as one separator and drops empty tokens. Fewer than
     * two tokens throws ArrayIndexOutOfBoundsException, and tokens after the third are ignored.
     */
    public static Triple<String, String, String> parse(String callback) {
        String[] split = StringUtils.split(callback, "^");
        // Two tokens come from the two-argument generate, so the value defaults to "".
        if (split.length == 2) {
            return Triple.of(split[0], split[1], "");
        }
        return Triple.of(split[0], split[1], split[2]);
    }

    public static LanguageModel parseLan(String callback) {
        // The second token is passed as the button value and the third as the uid.
        Triple<String, String, String> parse = parse(callback);
        String buttonValue = parse.getMiddle();
        String uid = parse.getRight();
        return LanguageModel.init(buttonValue, uid);
    }


}
