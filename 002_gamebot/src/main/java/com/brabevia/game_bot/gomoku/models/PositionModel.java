/*
 * Converts between board cells and text move commands such as "H8", where the command is a column
 * letter followed by a row number. Cells are built either from zero-based integer indices or from
 * a command string, with an optional "@botName" suffix removed first. getX and getY turn the
 * stored strings back into 1-based numbers through the shared positionMap. The cell can also be
 * tested against fixed sets of cells around H8.
 */
package com.brabevia.game_bot.gomoku.models;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PositionModel {

    // mapping
    protected static Map<String,Integer> positionMap = new HashMap<String,Integer>() {{
        // Letters in either case and the decimal strings "1" to "26" all map to 1..26, so the
        // letter column (getX) and the numeric row (getY) use one table; any other key is absent.
        put("A",1);put("a",1);put("1",1);
        put("B",2);put("b",2);put("2",2);
        put("C",3);put("c",3);put("3",3);
        put("D",4);put("d",4);put("4",4);
        put("E",5);put("e",5);put("5",5);
        put("F",6);put("f",6);put("6",6);
        put("G",7);put("g",7);put("7",7);
        put("H",8);put("h",8);put("8",8);
        put("I",9);put("i",9);put("9",9);
        put("J",10);put("j",10);;put("10",10);
        put("K",11);put("k",11);;put("11",11);
        put("L",12);put("l",12);;put("12",12);
        put("M",13);put("m",13);;put("13",13);
        put("N",14);put("n",14);;put("14",14);
        put("O",15);put("o",15);;put("15",15);
        put("P",16);put("p",16);;put("16",16);
        put("Q",17);put("q",17);;put("17",17);
        put("R",18);put("r",18);;put("18",18);
        put("S",19);put("s",19);;put("19",19);
        put("T",20);put("t",20);;put("20",20);
        put("U",21);put("u",21);;put("21",21);
        put("V",22);put("v",22);;put("22",22);
        put("W",23);put("w",23);;put("23",23);
        put("X",24);put("x",24);;put("24",24);
        put("Y",25);put("y",25);;put("25",25);
        put("Z",26);put("z",26);;put("26",26);
    }};

    /**
     * xStr 为横坐标字母(A代表1), yStr 为纵坐标数字(从1开始)
     */
    private String xStr;
    private String yStr;

    /**
     * The eight cells next to H8, in upper case; H8 itself is not in the set.
     */
    public static Set<String> aroundH8 = ImmutableSet.of("H7", "H9",
            "G7", "G8", "G9",
            "I7", "I8", "I9");
    /**
     * The 5x5 block of columns F..J and rows 6..10 centred on H8, H8 included.
     */
    public static Set<String> aroundH8_2 = ImmutableSet.of(
            "F6", "F7", "F8", "F9", "F10",
            "G6", "G7", "G8", "G9", "G10",
            "H6", "H7", "H8", "H9", "H10",
            "I6", "I7", "I8", "I9", "I10",
            "J6", "J7", "J8", "J9", "J10");

    /**
     * Both arguments are zero-based: x=7, y=7 gives xStr "h" and yStr "8", so the column letter is
     * always lower case here; x above 25 produces a character that positionMap does not contain.
     */
    public static PositionModel parse(int x, int y) {
        String xStr = String.valueOf((char)('a' + x));
        String yStr = String.valueOf(y + 1);
        PositionModel positionModel = new PositionModel();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        return positionModel;
    }

    public static PositionModel parse(String command, String botName) {
        String realCommand = command;
        if (StringUtils.isNotBlank(botName)) {
            // With botName "bot", "h8@bot" becomes "h8"; if the suffix is absent,
            // substringBeforeLast keeps the whole command.
            realCommand = StringUtils.substringBeforeLast(command, "@" + botName);
        }
        // The first character is the column and the rest is the row, so two-digit rows work ("J10"
        // gives "J" and "10"); an empty command throws StringIndexOutOfBoundsException.
        String xStr = realCommand.substring(0, 1);
        String yStr = realCommand.substring(1);
        PositionModel positionModel = new PositionModel();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        return positionModel;
    }

    public boolean isH8() {
        return StringUtils.equalsIgnoreCase(xStr, "H") &&
                StringUtils.equalsIgnoreCase(yStr, "8");
    }

    public boolean isAroundH8() {
        // Upper-casing the joined text lets "g7" match "G7" in the set.
        return aroundH8.contains(StringUtils.upperCase(xStr + yStr));
    }
    public boolean isAroundH8_2() {
        return aroundH8_2.contains(StringUtils.upperCase(xStr + yStr));
    }

    public static PositionModel parse(String command) {
        return parse(command, null);
    }

    /**
     * The lookup result is unboxed to int, so a string missing from positionMap throws
     * NullPointerException.
     */
    public int getX() {
        return positionMap.get(xStr);
    }
    public int getY() {
        return positionMap.get(yStr);
    }

    /**
     * Returns the stored strings unchanged, keeping their case, so parse(7, 7).formCommand() is
     * "h8".
     */
    public String formCommand() {
        return xStr + yStr;
    }
}
