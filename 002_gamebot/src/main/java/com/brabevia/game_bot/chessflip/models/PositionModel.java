/*
 * Holds a board position as a row string and a column string, built from zero-based indices or
 * parsed from command text, and converts them to zero-based indices through a lookup table.
 */
package com.brabevia.game_bot.chessflip.models;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 玩家走棋命令中的棋盘位置
 */
@Data
public class PositionModel {

    /**
     * Column letters a-d in either case map to 1-4 and digits 1-9 to themselves; any other string
     * looks up null, and the unboxing in getX or getY then throws.
     */
    private static Map<String,Integer> positionMap = new HashMap<String,Integer>(){{
        put("A",1);
        put("a",1);
        put("B",2);
        put("b",2);
        put("C",3);
        put("c",3);
        put("D",4);
        put("d",4);
        put("1",1);
        put("2",2);
        put("3",3);
        put("4",4);
        put("5",5);
        put("6",6);
        put("7",7);
        put("8",8);
        put("9",9);
    }};

    private String xStr;
    private String yStr;

    /**
     * Zero-based indices to text: x 2 and y 1 become row 3 and column b.
     */
    public static PositionModel parse(int x, int y) {
        String xStr = String.valueOf(x+1);
        String yStr = String.valueOf((char)('a'+y));
        PositionModel positionModel = new PositionModel();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        return positionModel;
    }

    public static PositionModel parse(String command,String botName) {
        String realCommand = command;
        if (StringUtils.isNotBlank(botName)) {
            realCommand  = StringUtils.substringBeforeLast(command,"@"+botName);
        }
        String xStr = realCommand.substring(0,1);
        String yStr = realCommand.substring(1);
        PositionModel positionModel = new PositionModel();
        positionModel.setXStr(xStr);
        positionModel.setYStr(yStr);
        return positionModel;
    }
    public static PositionModel parse(String command) {
        return parse(command,null);
    }

    public int getX() {
        return positionMap.get(xStr)-1;
    }

    public int getY() {
        return positionMap.get(yStr)-1;
    }

    public String formCommand() {
        return xStr+yStr;
    }
}
