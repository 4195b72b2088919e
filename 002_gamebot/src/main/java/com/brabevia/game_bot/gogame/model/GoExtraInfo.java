/*
 * Per-game Go state that is stored as JSON through GsonUtils. It keeps a size-by-size grid of ints
 * with 0 for an empty point, each side's moves as position strings in play order, whose turn it is
 * (1 black, -1 white), undo counters and the board color theme. A move is parsed by PositionModel
 * into x and y, the grid is turned into a byte panel for GoJudger, the stone is placed, and the
 * panel is written back into points. Undo trims the move lists and replays what remains onto a
 * fresh board.
 */
package com.brabevia.game_bot.gogame.model;

import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.gogame.enums.ColorEnum;
import com.brabevia.game_bot.gogame.enums.GoResult;
import com.brabevia.game_bot.gogame.utils.GoJudger;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates accessors, and callSuper = false leaves JsonFy's fields out of equals and
 * hashCode.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GoExtraInfo extends JsonFy {
    private int size;
    private int whiteUndoTimes = 0;
    private int blackUndoTimes = 0;
    /**
     * Indexed as points.get(y).get(x), so rows are y and columns are x.
     */
    private List<List<Integer>> points;
    private ColorEnum colorEnum = ColorEnum.SHALLOW_YELLOW;
    /**
     * Both histories are the source of truth for undo, which rebuilds points from them.
     */
    private List<String> blackCommands = new ArrayList<>();
    private List<String> whiteCommands = new ArrayList<>();
    private int currentPlayer = 1; // 1 ~ black ; -1 ~ white;

    /**
     * A null or blank string yields a new 19 by 19 board instead of being parsed.
     */
    public static GoExtraInfo from(String extraInfo) {
        if (StringUtils.isBlank(extraInfo)) {
            return empty();
        }
        return GsonUtils.fromJson(GoExtraInfo.class, extraInfo);
    }

    public static GoExtraInfo empty(int size) {
        GoExtraInfo gameExtraInfo = new GoExtraInfo();
        gameExtraInfo.setPoints(buildEmptyPoints(size));
        gameExtraInfo.setSize(size);
        return gameExtraInfo;
    }

    public static GoExtraInfo empty() {
        GoExtraInfo gameExtraInfo = new GoExtraInfo();
        gameExtraInfo.setPoints(buildEmptyPoints(19));
        gameExtraInfo.setSize(19);
        return gameExtraInfo;
    }

    /**
     * Each row is a separate mutable list so later writes to one row do not touch the others; size
     * 0 gives an empty grid.
     */
    private static List<List<Integer>> buildEmptyPoints(int size) {
        List<List<Integer>> points = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            List<Integer> list = new ArrayList<>();
            for (int j = 0; j < size; j++) {
                list.add(0);
            }
            points.add(list);
        }
        return points;
    }

    public boolean isCurrentTurn(boolean isBlack) {
        if (isBlack) {
            return currentPlayer == 1;
        }
        return currentPlayer == -1;
    }

    /**
     * Call isValidCommand first, because coordinates outside the grid make List.get throw.
     */
    public boolean existCommand(String command) {
        PositionModel parse = PositionModel.parse(command);
        int x = parse.getX();
        int y = parse.getY();
        return points.get(y).get(x) != 0;
    }

    public boolean isValidCommand(String command) {
        return PositionModel.isValidCommand(command, this.size);
    }

    public boolean canPut(String command, boolean isBlack) {
        PositionModel parse = PositionModel.parse(command);
        int x = parse.getX(), y = parse.getY();
        byte[][] panel = GoJudger.fromList(this.points);
        return GoJudger.canPut(panel, y, x, isBlack);
    }

    /**
     * No legality check happens here, so callers use isValidCommand and canPut before this. The
     * history entry and the turn flip follow the board update.
     */
    public void addCommand(String command, boolean isBlack) {
        PositionModel parse = PositionModel.parse(command);
        int x = parse.getX(), y = parse.getY();
        byte[][] panel = GoJudger.fromList(this.points);
        GoJudger.put(panel, y, x, isBlack);
        GoJudger.assignFromPanel(panel, this.points);
        if (isBlack) {
            this.blackCommands.add(command);
        } else {
            this.whiteCommands.add(command);
        }
        this.currentPlayer = -currentPlayer;
    }

    /**
     * True when black has more moves than white, meaning black played last, or when nobody has
     * moved; for example 3 black and 3 white gives false.
     */
    public boolean isBlackNow() {
        if (CollectionUtils.isEmpty(blackCommands) && CollectionUtils.isEmpty(whiteCommands)) {
            return true;
        }
        return blackCommands.size() > whiteCommands.size();
    }

    /**
     * Returns the last move played: with 2 black and 1 white it parses black's second move, and
     * with no moves the black branch is skipped because the list is empty, so the result is
     * invalid().
     */
    public PositionModel getCurrentPosition() {
        if (isBlackNow() && CollectionUtils.isNotEmpty(blackCommands)) {
            return PositionModel.parse(blackCommands.get(blackCommands.size() - 1));
        } else if (CollectionUtils.isNotEmpty(whiteCommands)) {
            return PositionModel.parse(whiteCommands.get(whiteCommands.size() - 1));
        }
        return PositionModel.invalid();
    }

    public GoResult judge() {
        return GoResult.NOT_END;
    }

    public void switchColor() {
        this.colorEnum = ColorEnum.nextColor(getColorEnum());
    }

    public void undo(boolean isBlackUser) {
        pureUndo(isBlackUser);
    }

    /**
     * A side with no moves of its own cannot undo. When white is to move (currentPlayer -1),
     * black's last move goes; if white asked, white's last move also goes so white plays again.
     * When black is to move, the roles are mirrored.
     */
    private void pureUndo(boolean isBlackUser) {
        if (isBlackUser && blackCommands.size() < 1) {
            return;
        }
        if (!isBlackUser && whiteCommands.size() < 1) {
            return;
        }
        if (currentPlayer == -1) {
            blackCommands = removeLast(blackCommands);
            if (!isBlackUser) {
                whiteCommands = removeLast(whiteCommands);
            }
        } else {
            whiteCommands = removeLast(whiteCommands);
            if (isBlackUser) {
                blackCommands = removeLast(blackCommands);
            }
        }
        // The board is rebuilt from an empty grid and replayed, not reverted point by point.
        this.points = buildEmptyPoints(this.size);
        byte[][] panel = GoJudger.fromList(this.points);
        this.currentPlayer = 1;
        // Replay alternates starting with black and leaves currentPlayer on the side to move. For
        // example, 2 black and 1 white replays B, W, B and ends with white to move. Black's count
        // must equal white's or exceed it by one, otherwise get throws.
        for (int i = 0, j = 0; i < blackCommands.size() || j < whiteCommands.size(); ) {
            if (currentPlayer == 1) {
                String command = blackCommands.get(i);
                PositionModel parse = PositionModel.parse(command);
                int x = parse.getX(), y = parse.getY();
                GoJudger.put(panel, y, x, true);
                currentPlayer = -currentPlayer;
                i++;
            } else {
                String command = whiteCommands.get(j);
                PositionModel parse = PositionModel.parse(command);
                int x = parse.getX(), y = parse.getY();
                GoJudger.put(panel, y, x, false);
                currentPlayer = -currentPlayer;
                j++;
            }
        }
        if (isBlackUser) {
            this.blackUndoTimes ++;
        } else {
            this.whiteUndoTimes ++;
        }
        GoJudger.assignFromPanel(panel, this.points);
    }

    /**
     * Mutates and returns the same list; a null or empty list gives a new empty list.
     */
    private static <T> List<T> removeLast(List<T> original) {
        if (CollectionUtils.isEmpty(original)) {
            return new ArrayList<>();
        }
        original.remove(original.size() - 1);
        return original;
    }

}
