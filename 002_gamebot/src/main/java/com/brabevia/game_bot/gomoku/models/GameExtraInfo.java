/*
 * Holds the per-game state of a gomoku match, rebuilt from a JSON string: each side's moves as
 * ordered lists of position strings, undo counters, the opening rule, display options and the
 * board size. The static from and empty factories create or restore this state; callers then
 * append moves with addCommand, ask whose turn it is with isCurrentTurn and retract moves with
 * undo. For a verdict or forbidden-point list, the move lists are replayed onto a fresh byte grid
 * and handed to the GomokuJudger built for the same size. Turn order is never stored; it is
 * derived from the two list lengths, with special cases while the RIF opening is active.
 */
package com.brabevia.game_bot.gomoku.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.gomoku.enums.ColorEnum;
import com.brabevia.game_bot.gomoku.enums.GomokuResult;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.enums.RulesEnum;
import com.brabevia.game_bot.gomoku.utils.GomokuInitiate;
import com.brabevia.game_bot.gomoku.utils.GomokuJudger;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class GameExtraInfo extends JsonFy {

    /**
     * Moves of each side as position strings in the order played, upper-cased by addCommand; their
     * lengths alone decide whose turn it is.
     */
    private List<String> blackCommands;
    private List<String> whiteCommands;
    /**
     * Count undo requests per side; pureUndo increments the requester's counter even when no stone
     * was left to remove.
     */
    private int blackUndoTimes = 0;
    private int whiteUndoTimes = 0;
    /**
     * Null or NONE means no opening rule; RIF enables the special turn and undo handling while
     * isOnStart is true.
     */
    private RulesEnum rules;
    private boolean showNum = false;
    private boolean chooseOn = true;
    /**
     * Read directly by undo and isCurrentTurn, while the public isOnStart() also returns false
     * whenever no rule is set.
     */
    private Boolean isOnStart = true;
    private ColorEnum colorEnum = ColorEnum.YELLOW;
    private int borderSize = GomokuInitiate.DEFAULT_SIZE;

    /**
     * The default judger matches DEFAULT_SIZE; the sized constructor replaces it so grid size and
     * judger stay consistent.
     */
    private GomokuJudger gomokuJudger = GomokuJudger.of(GomokuInitiate.DEFAULT_SIZE);

    /**
     * Rejects even sizes with IllegalArgumentException from Preconditions: 15 passes, 14 fails.
     */
    public GameExtraInfo(int size) {
        Preconditions.checkArgument(size % 2 != 0, "size must be odd value");
        this.borderSize = size;
        this.gomokuJudger = GomokuJudger.of(size);
    }

    public GameExtraInfo() {

    }

    /**
     * Blank or null input yields an empty default-size state instead of a parse.
     */
    public static GameExtraInfo from(String extraInfo) {
        if (StringUtils.isBlank(extraInfo)) {
            return GameExtraInfo.empty();
        }
        return GsonUtils.fromJson(GameExtraInfo.class, extraInfo);
    }

    /**
     * Uses the default size and leaves rules null, so isOnStart() reports false.
     */
    public static GameExtraInfo from(List<String> blackCommands, List<String> whiteCommands) {
        GameExtraInfo gameExtraInfo = new GameExtraInfo();
        gameExtraInfo.setWhiteCommands(whiteCommands);
        gameExtraInfo.setBlackCommands(blackCommands);
        return gameExtraInfo;
    }

    /**
     * Starts with new mutable lists so addCommand and undo can modify them.
     */
    public static GameExtraInfo empty(int size) {
        GameExtraInfo gameExtraInfo = new GameExtraInfo(size);
        gameExtraInfo.setBlackCommands(new ArrayList<>());
        gameExtraInfo.setWhiteCommands(new ArrayList<>());
        return gameExtraInfo;
    }

    public static GameExtraInfo empty() {
        GameExtraInfo gameExtraInfo = new GameExtraInfo();
        gameExtraInfo.setBlackCommands(new ArrayList<>());
        gameExtraInfo.setWhiteCommands(new ArrayList<>());
        return gameExtraInfo;
    }

    /**
     * Default-size empty state with the given opening rule; the isOnStart field keeps its initial
     * true.
     */
    public static GameExtraInfo empty(RulesEnum rulesEnum) {
        GameExtraInfo gameExtraInfo = new GameExtraInfo();
        gameExtraInfo.setBlackCommands(new ArrayList<>());
        gameExtraInfo.setWhiteCommands(new ArrayList<>());
        gameExtraInfo.setRules(rulesEnum);
        return gameExtraInfo;
    }

    /**
     * Returns NOT_END while both sides have fewer than five stones, since no five in a row is
     * possible yet; this guard also keeps currentPosition from reading empty lists.
     */
    public GomokuResult judge(ModeEnum modeEnum) {
        if (blackCommands.size() < 5 && whiteCommands.size() < 5) {
            return GomokuResult.NOT_END;
        }

        // Commands are 1-based, so a stone at (8, 8) lands in panel[7][7]; black is 1, white -1,
        // empty cells stay 0.
        byte[][] panel = new byte[borderSize][borderSize];
        blackCommands.stream().map(PositionModel::parse).forEach(pos -> {
            byte x = (byte) (pos.getX() - 1);
            byte y = (byte) (pos.getY() - 1);
            panel[x][y] = 1;
        });

        whiteCommands.stream().map(PositionModel::parse).forEach(pos -> {
            byte x = (byte) (pos.getX() - 1);
            byte y = (byte) (pos.getY() - 1);
            panel[x][y] = -1;
        });

        // The last move, shifted to 0-based, is passed to the judger with the grid and mode.
        PositionModel positionModel = this.currentPosition();
        byte xCurrent = (byte) (positionModel.getX() - 1);
        byte yCurrent = (byte) (positionModel.getY() - 1);

        return gomokuJudger.checkWinner(panel, modeEnum, xCurrent, yCurrent);
    }

    public List<PositionModel> getAllForbiddenPoints() {
        // Skips the scan until one side has at least four stones, returning an empty immutable
        // list.
        if (blackCommands.size() < 4 && whiteCommands.size() < 4) {
            return Collections.emptyList();
        }

        byte[][] panel = new byte[borderSize][borderSize];
        blackCommands.stream().map(PositionModel::parse).forEach(pos -> {
            byte x = (byte) (pos.getX() - 1);
            byte y = (byte) (pos.getY() - 1);
            panel[x][y] = 1;
        });

        whiteCommands.stream().map(PositionModel::parse).forEach(pos -> {
            byte x = (byte) (pos.getX() - 1);
            byte y = (byte) (pos.getY() - 1);
            panel[x][y] = -1;
        });

        List<PositionModel> ret = Lists.newArrayList();
        // Asks the judger about every empty cell of the rebuilt grid; occupied cells are never
        // reported.
        for (int i = 0; i < panel.length; i++) {
            for (int j = 0; j < panel[i].length; j++) {
                if (panel[i][j] == 0 && gomokuJudger.isForbiddenMove(panel, i, j)) {
                    ret.add(PositionModel.parse(i, j));
                }
            }
        }
        return ret;
    }

    public void undo(boolean isBlackUser) {
        // 如果开局 并且规则为 三手两打 特殊处理悔棋
        if (rules == RulesEnum.RIF && isOnStart) {
            this.undoForRIFRule(isBlackUser);
            return;
        }

        this.pureUndo(isBlackUser);
    }

    /**
     * isBlackNow is true when black holds more stones, meaning black moved last. If the requester
     * made the last move only that stone goes; otherwise the opponent's last stone and the
     * requester's previous one both go, so the requester moves again. Example: black 3, white 2,
     * white undoes: the lists become 2 and 1 and isCurrentTurn(false) is true.
     */
    private void pureUndo(boolean isBlackUser) {
        // 黑子执行
        if (this.isBlackNow()) {
            if (isBlackUser) { // 黑子悔棋
                if (!blackCommands.isEmpty()) {
                    blackCommands.remove(blackCommands.size() - 1);
                }
                blackUndoTimes++;
                return;
            }

            if (!this.blackCommands.isEmpty()) {
                blackCommands.remove(blackCommands.size() - 1);
            }

            if (!this.whiteCommands.isEmpty()) {
                whiteCommands.remove(whiteCommands.size() - 1);
            }
            whiteUndoTimes++;
            return;
        }

        // 白子执行
        if (!isBlackUser) {
            if (!whiteCommands.isEmpty()) {
                whiteCommands.remove(whiteCommands.size() - 1);
            }
            whiteUndoTimes++;
            return;
        }

        if (!blackCommands.isEmpty()) {
            blackCommands.remove(blackCommands.size() - 1);
        }
        if (!whiteCommands.isEmpty()) {
            whiteCommands.remove(whiteCommands.size() - 1);
        }
        blackUndoTimes++;
    }


    /**
     * At four black and two white, black undo drops the last black; white undo drops two blacks,
     * then the white at index blackCommands.size() - 1, which is 1 after those removals, leaving
     * two and one.
     */
    private void undoForRIFRule(boolean isBlackUser) {
        if (hasFourBlackAndTwoWhite()) {
            if (isBlackUser) {
                blackCommands.remove(blackCommands.size() - 1);
                blackUndoTimes++;
            } else {
                blackCommands.remove(blackCommands.size() - 1);
                blackCommands.remove(blackCommands.size() - 1);
                whiteCommands.remove(blackCommands.size() - 1);
                whiteUndoTimes++;
            }
            return;
        }

        // At three black and two white, black undo drops one black; white undo drops one black and
        // the white at index 1, giving two and one.
        if (hasThreeBlackAndTwoWhite()) {
            if (isBlackUser) {
                blackCommands.remove(blackCommands.size() - 1);
                blackUndoTimes++;
            } else {
                blackCommands.remove(blackCommands.size() - 1);
                whiteCommands.remove(blackCommands.size() - 1);
                whiteUndoTimes++;
            }
            return;
        }

        // Any other count falls back to the ordinary alternation undo.
        this.pureUndo(isBlackUser);
    }

    /**
     * True for an empty board or when black holds more stones than white.
     */
    public boolean isBlackNow() {
        if (CollectionUtils.isEmpty(blackCommands) && CollectionUtils.isEmpty(whiteCommands)) {
            return true;
        }
        return blackCommands.size() > whiteCommands.size();
    }

    /**
     * In a RIF opening, black's side acts at two-two and three-two counts and white's side at
     * four-two; every other count uses plain alternation, black when counts are equal, white when
     * black is one ahead.
     */
    public boolean isCurrentTurn(boolean isBlack) {
        if (rules == RulesEnum.RIF && isOnStart) {
            if (hasTwoBlackAndTwoWhite() || hasThreeBlackAndTwoWhite()) {
                return isBlack;
            } else if (hasFourBlackAndTwoWhite()) {
                return !isBlack;
            }
        }

        if (isBlack) {
            return blackCommands.size() == whiteCommands.size();
        }
        return blackCommands.size() > whiteCommands.size();
    }

    /**
     * Stores upper case so existCommand matches "h8" and "H8" alike.
     */
    public void addCommand(String command, boolean isBlack) {
        if (isBlack) {
            blackCommands.add(StringUtils.upperCase(command));
        } else {
            whiteCommands.add(StringUtils.upperCase(command));
        }
    }

    /**
     * Case-insensitive occupancy check across both colors, relying on addCommand having
     * upper-cased the stored moves.
     */
    public boolean existCommand(String command) {
        if (blackCommands.contains(StringUtils.upperCase(command))) {
            return true;
        }
        if (whiteCommands.contains(StringUtils.upperCase(command))) {
            return true;
        }
        return false;
    }

    /**
     * Equal counts mean white moved last, so its final stone is returned; otherwise black's. With
     * both lists empty get(-1) throws, so callers need at least one move.
     */
    public PositionModel currentPosition() {
        if (blackCommands.size() == whiteCommands.size()) {
            return PositionModel.parse(whiteCommands.get(whiteCommands.size() - 1));
        } else {
            return PositionModel.parse(blackCommands.get(blackCommands.size() - 1));
        }
    }

    public List<PositionModel> toPositions(boolean isBlack) {
        if (isBlack) {
            return blackCommands.stream().map(PositionModel::parse).collect(Collectors.toList());
        }
        return whiteCommands.stream().map(PositionModel::parse).collect(Collectors.toList());
    }

    /**
     * Hides the stored flag when no opening rule is set.
     */
    public boolean isOnStart() {
        if (rules == null || rules == RulesEnum.NONE) {
            return false;
        }

        return isOnStart;
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(blackCommands) && CollectionUtils.isEmpty(whiteCommands);
    }

    public boolean hasOneBlack() {
        return blackCommands.size() == 1 && CollectionUtils.isEmpty(whiteCommands);
    }

    /**
     * Keeps the aroundH8 candidates not taken by either side, by exact string match.
     */
    public List<PositionModel> toAroundH8Positions() {
        List<PositionModel> aroundH8s = new ArrayList<>();
        for (String roundPoint : PositionModel.aroundH8) {
            if (blackCommands.contains(roundPoint) || whiteCommands.contains(roundPoint)) {
                continue;
            }
            aroundH8s.add(PositionModel.parse(roundPoint));
        }
        return aroundH8s;
    }

    public List<PositionModel> toAroundH8_2Positions() {
        List<PositionModel> aroundH8s = new ArrayList<>();
        for (String roundPoint : PositionModel.aroundH8_2) {
            if (blackCommands.contains(roundPoint) || whiteCommands.contains(roundPoint)) {
                continue;
            }
            aroundH8s.add(PositionModel.parse(roundPoint));
        }
        return aroundH8s;
    }

    public boolean hasOneBlackAndOneWhite() {
        return blackCommands.size() == 1 && whiteCommands.size() == 1;
    }

    public boolean hasTwoBlackAndOneWhite() {
        return blackCommands.size() == 2 && whiteCommands.size() == 1;
    }

    public boolean hasTwoBlackAndTwoWhite() {
        return blackCommands.size() == 2 && whiteCommands.size() == 2;
    }

    public boolean hasThreeBlackAndTwoWhite() {
        return blackCommands.size() == 3 && whiteCommands.size() == 2;
    }

    public boolean hasFourBlackAndTwoWhite() {
        return blackCommands.size() == 4 && whiteCommands.size() == 2;
    }

    /**
     * Returns the two most recent black moves, newest first; any count other than four black and
     * two white throws RuntimeException.
     */
    public List<String> getExtraBlacks() {
        if (!hasFourBlackAndTwoWhite()) {
            throw new RuntimeException("must be four black and two white");
        }
        return Lists.newArrayList(blackCommands.get(blackCommands.size() - 1),
                blackCommands.get(blackCommands.size() - 2));
    }

    /**
     * Removes the first exact, case-sensitive match; stored moves are upper case, so a lower-case
     * argument returns false.
     */
    public boolean removeBlack(String removeCmd) {
        return blackCommands.remove(removeCmd);
    }

    /**
     * Under an opening rule, true while fewer than five stones are on the board, with null lists
     * counting as zero; without a rule it returns false.
     */
    public boolean isBackToPreStartStage() {
        if (rules == null || rules == RulesEnum.NONE) {
            return false;
        }

        int count = 0;
        if (CollectionUtils.isNotEmpty(blackCommands)) {
            count += blackCommands.size();
        }
        if (CollectionUtils.isNotEmpty(whiteCommands)) {
            count += whiteCommands.size();
        }
        return count < 5;
    }

    /**
     * Cycles in ColorEnum order; a null color becomes YELLOW.
     */
    public void switchColor() {
        this.colorEnum = ColorEnum.nextColor(this.getColorEnum());
    }

    /**
     * Coordinates from 0 to borderSize inclusive count as inside: with size 15, 15 is accepted and
     * 16 or -1 is not.
     */
    public boolean isOutOfBound(PositionModel positionModel) {
        int x = positionModel.getX();
        int y = positionModel.getY();

        if (x < 0 || x > this.borderSize || y < 0 || y > this.borderSize) {
            return true;
        }
        return false;
    }

    /**
     * Example for size 15: 『 15 x 15 』.
     */
    public String getSizeDisplay() {
        return String.format("『 %s x %s 』", this.borderSize, this.borderSize);
    }

    public boolean switchShowNum() {
        showNum = !this.isShowNum();
        return showNum;
    }

    /**
     * Rebuilds play order by interleaving the lists, starting with black; when one list runs out
     * the toggle skips to the other until both are used up. Black [A, C, E] and white [B, D] give
     * A, B, C, D, E.
     */
    public List<PositionV2Model> toOrderPositions() {
        List<PositionV2Model> ret = new ArrayList<>();
        boolean toggle = true;
        int indexBlack = 0;
        int indexWhite = 0;

        while (indexBlack < blackCommands.size() || indexWhite < whiteCommands.size()) {
            if (toggle) {
                if (indexBlack >= blackCommands.size()) {
                    toggle = false;
                    continue;
                }
                ret.add(PositionV2Model.parse(blackCommands.get(indexBlack), true));
                indexBlack++;
                toggle = false;
            } else {
                if (indexWhite >= whiteCommands.size()) {
                    toggle = true;
                    continue;
                }
                ret.add(PositionV2Model.parse(whiteCommands.get(indexWhite), false));
                indexWhite++;
                toggle = true;
            }
        }
        return ret;
    }
}
