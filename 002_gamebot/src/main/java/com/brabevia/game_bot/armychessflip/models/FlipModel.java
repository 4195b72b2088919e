/*
 * Parses and rebuilds flip commands. A command is an "f" or "F" followed by a column letter a–e
 * and a row letter a–l, in either case, matched against the whole string. of passes the two
 * captured letters to PositionModel.parse. toCommand writes them back after a lowercase "f",
 * keeping their case.
 */
package com.brabevia.game_bot.armychessflip.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * 翻子模型
 *
 *
 */
@Data
public class FlipModel {

    private static final Pattern pattern = Pattern.compile("[Ff]([abcdeABCDE][abcdefghijklABCDEFGHIJKL])");

    /**
     * 翻子的位置
     */
    private PositionModel point;

    /**
     * 当前指令是否可以解释为一个翻子操作
     * @param command
     * @return
     */
    public static boolean isParsable(String command){

        final Matcher matcher = pattern.matcher(command);

        return matcher.matches();

    }


    public static FlipModel of(String command){

        final Matcher matcher = pattern.matcher(command);

        if (!matcher.matches()){
            // Any text isParsable rejects, such as "fa1" or "fga", ends here with an exception.
            throw new RuntimeException("command "  + command + " illegal");
        }

        String  pointStr =  matcher.group(1);

        FlipModel flipModel = new FlipModel();

        flipModel.setPoint(PositionModel.parse(pointStr));

        return flipModel;

    }


    public String toCommand(){

       return "f" +  point.formCommand();

    }

}
