/*
 * Turns a four-character move command into start and end positions: the command is checked against
 * one pattern, then PositionModel parses each two-character half.
 */
package com.brabevia.game_bot.chessflip.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * 玩家移动或吃子的命令
 */
@Data
public class StepModel {
    /**
     * Two positions, each a row 1-8 and a column a-d, e.g. "1a1b"; the whole string must match.
     */
    private static final Pattern pattern = Pattern.compile("([1-8][a-dA-D])([1-8][a-dA-D])");

    private PositionModel from;
    private PositionModel to;

    /**
     * Lets callers test a command first, since of throws on any mismatch.
     */
    public static boolean isParsable(String command) {
        Matcher matcher = pattern.matcher(command);
        return matcher.matches();
    }

    public static StepModel of(String command) {
        Matcher matcher = pattern.matcher(command);
        // matches needs the whole string to fit, so "1a1b " with a trailing space fails.
        if (!matcher.matches()) {
            throw new RuntimeException("command " + command + " illegal");
        }
        StepModel stepModel = new StepModel();
        // From "1a1b", group 1 gives "1a" as the start and group 2 gives "1b" as the end.
        stepModel.setFrom(PositionModel.parse(matcher.group(1)));
        stepModel.setTo(PositionModel.parse(matcher.group(2)));
        return stepModel;
    }

}
