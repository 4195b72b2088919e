package com.brabevia.game_bot.utils;

import com.brabevia.game_bot.models.language.LanguageModel;
import com.brabevia.game_bot.models.pay.BuyChoice;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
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

    /**
     * Reads the choice of a buy button, whose callback is "cmd^value" as ButtonMsg.generatePair
     * builds it: the second token is matched against BuyChoice by name or button value. Data
     * without a second token, or a value no choice has, gives null.
     */
    public static BuyChoice parseBuy(String callback) {
        String[] split = StringUtils.split(callback, "^");
        if (split == null || split.length < 2) {
            return null;
        }
        return BuyChoice.fromCode(split[1]);
    }

    /**
     * Splits a callback field that carries two values joined by '_', e.g. "1024_3" (a pre-order id
     * and a month or star count) gives ("1024", "3"). Only the first '_' splits, and a field with
     * no '_' gives (field, "").
     */
    public static Pair<String, String> parseTwo(String value) {
        String text = StringUtils.defaultString(value);
        int index = text.indexOf('_');
        if (index < 0) {
            return Pair.of(text, "");
        }
        return Pair.of(text.substring(0, index), text.substring(index + 1));
    }


}
