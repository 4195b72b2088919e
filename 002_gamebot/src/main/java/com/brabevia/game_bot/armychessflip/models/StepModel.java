package com.brabevia.game_bot.armychessflip.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * 走子模型: 起点与终点, 例如 aaab
 */
@Data
public class StepModel {

    /**
     * Two positions, each a column letter a to e then a row letter a to l, either case.
     */
    private static final Pattern pattern = Pattern.compile("([abcdeABCDE][abcdefghijklABCDEFGHIJKL])([abcdeABCDE][abcdefghijklABCDEFGHIJKL])");

    private PositionModel from;

    private PositionModel to;

    public static boolean isParsable(String command){

        // matches needs the whole command to be the two positions, so "aaab" parses but "aaab "
        // with a trailing space does not.
        final Matcher matcher = pattern.matcher(command);

        return matcher.matches();

    }

    public static StepModel of(String command){

        final Matcher matcher = pattern.matcher(command);

        // Any string that isParsable rejects throws here, so callers check isParsable first.
        if (!matcher.matches()){
            throw new RuntimeException("command "  + command + " illegal");
        }

        StepModel stepModel = new StepModel();

        stepModel.setFrom(PositionModel.parse(matcher.group(1)));

        stepModel.setTo(PositionModel.parse(matcher.group(2)));

        return stepModel;

    }

}
