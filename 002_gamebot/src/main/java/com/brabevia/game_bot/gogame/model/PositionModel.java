/*
 * Represents a board point as a column string and a row string. It is built from 0-based indexes,
 * from a raw command such as "c19" optionally followed by "@botname", or from a "go <point>" text.
 * getX and getY turn the strings back into 0-based indexes through one shared lookup table, and
 * give -1 for strings it lacks. isValidCommand checks bounds separately, by character arithmetic
 * on the command text.
 */
package com.brabevia.game_bot.gogame.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 棋盘坐标：列字母加行号，例如 A1、C19
 */
@Data
public class PositionModel {
    /**
     * Accepts "go" in any case, then spaces, then one word character followed by digits, with
     * optional surrounding spaces. Group 1 captures the point, e.g. "  Go d4 " gives "d4".
     */
    private static Pattern pattern = Pattern.compile("\\s*[Gg][oO]\\s+([\\w][\\d]+)\\s*");
    /**
     * Letters a–s in either case map to 1–19, and the strings "1"–"19" map to the same numbers.
     * Columns stop at 19, so "t" and beyond are absent. The table is shared by both axes, so
     * either string is looked up in the same table.
     */
    private static Map<String, Integer> positionMap = new HashMap<String, Integer>() {
        {
            put("A", 1);
            put("a", 1);
            put("B", 2);
            put("b", 2);
            put("C", 3);
            put("c", 3);
            put("D", 4);
            put("d", 4);
            put("E", 5);
            put("e", 5);
            put("F", 6);
            put("f", 6);
            put("G", 7);
            put("g", 7);
            put("H", 8);
            put("h", 8);
            put("i", 9);
            put("I", 9);
            put("j", 10);
            put("J", 10);
            put("k", 11);
            put("K", 11);
            put("l", 12);
            put("L", 12);
            put("m", 13);
            put("M", 13);
            put("n", 14);
            put("N", 14);
            put("o", 15);
            put("O", 15);
            put("p", 16);
            put("P", 16);
            put("q", 17);
            put("Q", 17);
            put("R", 18);
            put("r", 18);
            put("s", 19);
            put("S", 19);


            put("1", 1);
            put("2", 2);
            put("3", 3);
            put("4", 4);
            put("5", 5);
            put("6", 6);
            put("7", 7);
            put("8", 8);
            put("9", 9);
            put("10", 10);
            put("11", 11);
            put("12", 12);
            put("13", 13);
            put("14", 14);
            put("15", 15);
            put("16", 16);
            put("17", 17);
            put("18", 18);
            put("19", 19);
        }
    };
    private String xStr;

    private String yStr;

    /**
     * Inverse of getX/getY for indexes 0–18: parse(2, 18) gives "c" and "19", which map back to 2
     * and 18. Column letters come out lower-case.
     */
    public static PositionModel parse(int x, int y) {
        // 根据x和y的坐标来解析x和y的字符串
        String xStr = String.valueOf((char)('a' + x));
        String yStr = String.valueOf(y + 1);

        PositionModel positionModel = new PositionModel();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        return positionModel;
    }

    public static PositionModel parse(String command, String botName) {
        // remove botname first
        String realCommand = command;
        if (StringUtils.isNotBlank(botName)) {
            // Keeps only the text before the last "@botName". Without that suffix the command is
            // kept whole.
            realCommand = StringUtils.substringBeforeLast(command, "@" + botName);
        }

        // 首字符为列，其余为行
        String xStr = realCommand.substring(0, 1);
        String yStr = realCommand.substring(1);

        PositionModel positionModel = new PositionModel();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        return positionModel;
    }

    /**
     * Uses the character offset from 'A' instead of the table. With size 19, "s19" passes (x = 18,
     * y = 18), while "T5" fails because x = 19. A non-numeric row makes parseInt throw
     * NumberFormatException.
     */
    public static boolean isValidCommand(String command, int size) {
        String xStr = command.substring(0, 1).toUpperCase(Locale.ROOT);
        String yStr = command.substring(1);

        // 判断坐标是否越界
        int x = xStr.charAt(0) - 'A';
        int y = Integer.parseInt(yStr) - 1;
        return x <= size - 1 && y <= size - 1 && x >= 0 && y >= 0;
    }

    /**
     * Neither "Z" nor "-1" is in the table, so getX and getY both return -1.
     */
    public static PositionModel invalid() {
        PositionModel positionModel = new PositionModel();
        positionModel.setXStr("Z");
        positionModel.setYStr("-1");
        return positionModel;
    }

    public static PositionModel parse(String command) {
        return PositionModel.parse(command, null);
    }

    public static boolean isUiParsable(String realCommand) {
        final Matcher matcher = pattern.matcher(realCommand);
        return matcher.matches();
    }

    public static PositionModel parseFromUi(String realCommand) {
        if (isUiParsable(realCommand)) {
            final Matcher matcher = pattern.matcher(realCommand);
            // The matcher must run matches() again before group() can be read.
            matcher.matches();
            // 取第一个括号分组，即坐标部分
            final String group = matcher.group(1);

            return PositionModel.parse(group);
        } else {
            throw new IllegalArgumentException("Invalid command: " + realCommand);
        }
    }

    public boolean isThisPosition(int x, int y) {
        return getX() == x && getY() == y;
    }

    /**
     * "c" → 3 − 1 = 2. Any string outside the table, including an empty or multi-letter one, gives
     * -1.
     */
    public int getX() {
        if (!positionMap.containsKey(xStr)) {
            return -1;
        }
        return positionMap.get(xStr) - 1;
    }

    public int getY() {
        if (!positionMap.containsKey(yStr)) {
            return -1;
        }
        return positionMap.get(yStr) - 1;
    }

    /**
     * Joins the two strings as stored; a position from parse(int, int) comes out like "c19".
     */
    public String formCommand() {
        return xStr + yStr;
    }
}
