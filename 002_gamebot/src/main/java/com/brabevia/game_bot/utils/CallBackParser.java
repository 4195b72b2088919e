/*
 * Builds and splits "^"-joined callback strings of the form cmd^uuid or cmd^uuid^value.
 */
package com.brabevia.game_bot.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

public class CallBackParser {
    public static String generate(String cmd, String uuid, String value) {
        return cmd + '^' + uuid + "^" + value;
    }

    public static String generate(String cmd, String uuid) {
        return cmd + '^' + uuid;
    }

    public static Triple<String, String, String> parse(String callback){
        // Adjacent separators collapse, so "a^^b" gives ["a","b"] with "b" as uuid. Fewer than two
        // tokens throws ArrayIndexOutOfBoundsException.
        String[] split = StringUtils.split(callback, "^");
        if(split.length == 2) return Triple.of(split[0], split[1], "");
        return Triple.of(split[0], split[1], split[2]);
    }


}
