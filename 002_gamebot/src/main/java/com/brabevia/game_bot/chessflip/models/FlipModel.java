/*
 * Parses a flip command, f or F followed by a row digit 1-8 and a column letter a-d, into a
 * PositionModel and renders it back as text.
 */
package com.brabevia.game_bot.chessflip.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * 玩家翻棋子的命令
 */
@Data
public class FlipModel {
    /**
     * matches() needs the whole string to fit, so a command with a trailing bot mention is not
     * parsable.
     */
    private static final Pattern pattern = Pattern.compile("[Ff]([1-8][a-dA-D])");

    private PositionModel point;

    public static boolean isParsable(String command) {
        Matcher matcher = pattern.matcher(command);
        return matcher.matches();
    }

    public static FlipModel of(String command) {
        Matcher matcher = pattern.matcher(command);
        if (!matcher.matches()) {
            throw new RuntimeException("command " + command + " illegal");
        }
        String pointStr = matcher.group(1);
        FlipModel flipModel = new FlipModel();
        flipModel.setPoint(PositionModel.parse(pointStr));
        return flipModel;
    }

    public String toCommand() {
        // The prefix is always lowercase while the position keeps its case, so F3B comes back as
        // f3B.
        return "f" + point.formCommand();
    }

}
