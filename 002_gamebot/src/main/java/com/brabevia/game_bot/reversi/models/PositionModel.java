/*
 * Converts between a text move such as "3d" and zero-based board indexes. A command is matched
 * against a digits-then-character pattern, and the two parts are kept as raw strings. getX and
 * getY turn them into indexes through a lookup table only when they are called. parse(int, int)
 * goes the other way and builds the text form from indexes.
 */
package com.brabevia.game_bot.reversi.models;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class PositionModel {

    private static final Logger log = LoggerFactory.getLogger(PositionModel.class);

    /**
     * Letters in either case and the numbers 1 to 12 map to the same 1-based value, so either
     * coordinate accepts a letter or a number; the table covers at most 12 positions per axis.
     */
    private static Map<String, Integer> positionMap = new HashMap<String, Integer>() {{
        put("A", 1);
        put("a", 1);
        put("1", 1);
        put("B", 2);
        put("b", 2);
        put("2", 2);
        put("C", 3);
        put("c", 3);
        put("3", 3);
        put("D", 4);
        put("d", 4);
        put("4", 4);
        put("E", 5);
        put("e", 5);
        put("5", 5);
        put("F", 6);
        put("f", 6);
        put("6", 6);
        put("G", 7);
        put("g", 7);
        put("7", 7);
        put("H", 8);
        put("h", 8);
        put("8", 8);
        put("I", 9);
        put("i", 9);
        put("9", 9);
        put("J", 10);
        put("j", 10);
        put("10", 10);
        put("K", 11);
        put("k", 11);
        put("11", 11);
        put("L", 12);
        put("l", 12);
        put("12", 12);
    }};
    /**
     * matches() needs the whole string to be one or two digits followed by one word character. For
     * example, "10c" gives "10" and "c", and "12" alone splits into "1" and "2".
     */
    private static final Pattern pattern = Pattern.compile("(\\d{1,2})(\\w{1})");

    private String xStr;

    private String yStr;

    /**
     * Builds the text from zero-based indexes: x=2, y=3 gives "3" and "d", that is "3d".
     */
    public static PositionModel parse(int x, int y) {
        String xStr = String.valueOf(x + 1);
        String yStr = String.valueOf((char) ('a' + y));
        PositionModel positionModel = new PositionModel();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        return positionModel;
    }

    public static PositionModel parse(String command, String botName) {
        String realCommand = command;
        if (StringUtils.isNotBlank(botName)) {
            // Cuts a trailing "@botName" mention, so "3d@bot" becomes "3d"; a command without that
            // mention is left whole.
            realCommand = StringUtils.substringBeforeLast(command, "@" + botName);
        }
        Matcher matcher = pattern.matcher(realCommand);
        if (matcher.matches()) {
            String xStr = matcher.group(1);
            String yStr = matcher.group(2);
            PositionModel positionModel = new PositionModel();
            positionModel.setXStr(xStr);
            positionModel.setYStr(yStr);
            return positionModel;
        }
        log.error("坐标格式错误");
        throw new RuntimeException("坐标格式错误");
    }

    public static PositionModel parse(String command) {
        return parse(command, null);
    }

    /**
     * 横坐标（0 开始）
     *
     * @return int
     */
    public int getX() {
        // Looks up xStr and shifts it to zero-based, so "3" gives 2; a string missing from the
        // table yields null, and unboxing it throws NullPointerException.
        return positionMap.get(xStr) - 1;
    }

    public int getY() {
        return positionMap.get(yStr) - 1;
    }

    public String formCommand() {
        return xStr + yStr;
    }
}
