/*
 * Holds a board square as two letters and converts between those letters, zero-based int
 * coordinates and command text. parse(int,int) turns numbers into lowercase letters, and
 * parse(String, …) splits text into its first letter and the remainder. getX and getY map the
 * letters back to 0–11 through a table that ignores case. isYinPosition and isOnRailWay work on
 * those zero-based coordinates.
 */
package com.brabevia.game_bot.armychessflip.models;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 棋盘上的位置
 *
 *
 */
@Data
public class PositionModel {

    /** 字母对 其 数字映射表 **/
    private static Map<String, Integer> positionMap = new HashMap<String, Integer>() {{
        // Each letter a–l is stored in both cases with values 1–12; getX and getY subtract 1.
        put("A", 1);
        put("a", 1);
        put("B", 2);
        put("b", 2);
        put("C", 3);
        put("c", 3);
        put("D", 4);
        put("d", 4);
        put("e", 5);
        put("E", 5);
        put("f", 6);
        put("F", 6);
        put("g", 7);
        put("G", 7);
        put("h", 8);
        put("H", 8);
        put("i", 9);
        put("I", 9);
        put("j", 10);
        put("J", 10);
        put("k", 11);
        put("K", 11);
        put("l", 12);
        put("L", 12);
    }};


    /**
     * x 坐标字母
     */
    private String xStr;

    /**
     * y 坐标字母
     */
    private String yStr;

    public static PositionModel parse(Pair<Integer, Integer> pair) {
        return parse(pair.getLeft(),pair.getRight());
    }

    public static PositionModel parse(int x, int y) {

        // For x=2 and y=7 this gives "c" and "h", which getX and getY map back to 2 and 7. The
        // round trip holds only for 0–11, since other values give letters missing from the table.
        String xStr = String.valueOf((char)((int)'a' + x));
        String yStr = String.valueOf((char)((int)'a' + y));

        PositionModel positionModel = new PositionModel();

        positionModel.setXStr(xStr);

        positionModel.setYStr(yStr);

        return positionModel;
    }


    /**
     * 将处理好的指令解析为位置
     * @param command
     * @param botName
     * @return
     */
    public static PositionModel parse(String command, String botName){

        String realCommand = command;

        if (StringUtils.isNotBlank(botName)){

            // substringBeforeLast cuts at the last "@botName", so "bd@bot" with botName "bot"
            // becomes "bd"; text without that suffix is kept whole.
            realCommand = StringUtils.substringBeforeLast(command,"@" + botName);

        }

        // The command needs at least one character. Everything after the first goes into yStr, so
        // "bd" gives x "b" and y "d".
        String xStr =  realCommand.substring(0, 1);

        String yStr =  realCommand.substring(1);


        PositionModel positionModel = new PositionModel();

        positionModel.setXStr(xStr);

        positionModel.setYStr(yStr);

        return positionModel;

    }

    public static PositionModel parse(String command){

        return parse(command, (String) null);

    }


    /**
     * 获取该位置的x坐标
     * @return
     */
    public int getX(){

        return positionMap.get(xStr) - 1;

    }

    /**
     * 获取该位置的y坐标
     * @return
     */
    public int getY(){

        return positionMap.get(yStr) - 1;

    }

    /***
     * 是否处于阴影位置
     * @return 处于阴影位置，true；非阴影位置，false
     */
    public boolean isYinPosition() {
        int x = getX();
        int y = getY();
        // Example: "bc" gives x=1 and y=2, which matches this first rule.
        if ((x == 1 || x == 3) && (y == 2 || y == 4 || y == 7 || y ==9)) {
            return true;
        }
        if (x == 2 && (y == 3 || y == 8)) {
            return true;
        }
        return false;
    }

    /**
     * 判断 一个位置是否在铁路上
     *
     * @param x 坐标
     * @param y 坐标
     * @return 在铁路上，返回true；否则返回false
     */
    public static boolean isOnRailWay(int x, int y) {

        // Columns 0 and 4 count from row 1 to 10, and rows 1, 5, 6 and 10 count across all five
        // columns; so (2,5) is true and (2,3) is false.
        if (    ((x == 0 || x == 4) && y >= 1 && y <= 10)
                || ((y == 1 || y == 5 || y == 6 || y ==10) && x >= 0 && x <= 4) ) {
            return true;
        }

        return false;
    }

    /**
     * 判断 当前位置是否在铁路上
     * @return
     */
    public boolean isOnRailWay() {

        int x = getX();

        int y = getY();

        return isOnRailWay(x, y);

    }

    /***
     * 将该坐标形成指令字符串
     * @return
     */
    public String formCommand(){

        return xStr + yStr;

    }

}
