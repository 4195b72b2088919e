/*
 * Holds one reversi game's state and is serialized to and from JSON. The state is a grid of cells
 * (0 empty, 1 black, -1 white), a history of [player code, move text] pairs, the side to move,
 * undo counters, a hint flag and the board color. Moves arrive as text and are parsed by
 * PositionModel into indexes. The judger then checks or applies them on a byte copy of the grid,
 * and the result is copied back into points. In a board built by empty(), the first four history
 * entries are the starting pieces; undo keeps them and replays everything after.
 */
package com.brabevia.game_bot.reversi.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.gomoku.enums.ColorEnum;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.reversi.contant.CommonValue;
import com.brabevia.game_bot.reversi.enums.ReversiResult;
import com.brabevia.game_bot.reversi.utils.ReversiJudger;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Data
public class ReversiExtraInfo extends JsonFy {

    /**
     * 棋盘
     */
    private List<List<Integer>> points;
    /**
     * 棋盘的颜色，主要是黑白棋的绿色桌板
     */
    private ColorEnum colorEnum = ColorEnum.GREEN;

    /**
     * 所有下棋命令
     */
    private List<List<String>> cmdList = new ArrayList<>();

    /**
     * 是否开启提示
     */
    private boolean hintOn = false;


    private int blackUndoTimes = 0;

    private int whiteUndoTimes = 0;

    /**
     * 棋盘大小
     */
    private int size = 0;

    private ReversiJudger judger;

    /**
     * Changed here only by judgeToNextUser and undo.
     */
    private int currentPlayer = 1; // 1 代表黑子，-1 代表白子

    /**
     * A blank string yields a fresh 8x8 game rather than a Gson parse.
     */
    public static ReversiExtraInfo from(String extraInfo) {
        if (StringUtils.isBlank(extraInfo)) {
            return empty();
        }
        return GsonUtils.fromJson(ReversiExtraInfo.class, extraInfo);
    }

    public static ReversiExtraInfo empty() {
        // 默认是 8 * 8 的棋盘
        return empty(8);
    }

    public static ReversiExtraInfo empty(int size) {
        ReversiExtraInfo gameExtraInfo = new ReversiExtraInfo();
        gameExtraInfo.setPoints(buildEmptyPoints(size));
        gameExtraInfo.setSize(size);
        // The judger is built with the same size, so its byte panels line up with points.
        gameExtraInfo.setJudger(ReversiJudger.builder().boardSize(size).build());

        // 构造指令数组
        List<List<String>> cmdList = gameExtraInfo.getCmdList();
        init4Chess(cmdList, size);

        return gameExtraInfo;
    }

    public String getSizeDisplay() {
        return String.format("『 %s x %s 』", this.size, this.size);
    }

    /**
     * For size 8, this records white 4d, black 5d, black 4e and white 5e, which match the cells
     * that buildEmptyPoints fills.
     */
    private static void init4Chess(List<List<String>> cmdList, int size) {
        // 先放白棋，然后依次放黑黑白
        cmdList.add(Lists.newArrayList(CommonValue.whiteStr(), initCmd(size / 2, size / 2 - 1)));

        cmdList.add(Lists.newArrayList(CommonValue.blackStr(), initCmd(size / 2 + 1, size / 2 - 1)));
        cmdList.add(Lists.newArrayList(CommonValue.blackStr(), initCmd(size / 2, size / 2)));
        cmdList.add(Lists.newArrayList(CommonValue.whiteStr(), initCmd(size / 2 + 1, size / 2)));
    }

    /**
     * xIndex is written unchanged as the 1-based number part; yIndex 3 becomes 'd'.
     */
    private static String initCmd(int xIndex, int yIndex) {
        return (xIndex + String.valueOf((char) ('a' + yIndex)));
    }

    private static List<List<Integer>> buildEmptyPoints() {
        return buildEmptyPoints(8);
    }

    /**
     * Rows are indexed by y and columns by x. For size 8, cells [3][3] and [4][4] start white, and
     * [3][4] and [4][3] start black.
     */
    private static List<List<Integer>> buildEmptyPoints(int size) {
        List<List<Integer>> points = new ArrayList<>();
        for (int row = 0; row < size; ++row) {
            List<Integer> rowList = new ArrayList<>();
            for (int col = 0; col < size; ++col) {
                rowList.add(0);
            }
            // 默认先初始化四颗棋子
            if (row == (size / 2 - 1)) {
                rowList.set(size / 2 - 1, -1);
                rowList.set(size / 2, 1);
            } else if (row == (size / 2)) {
                rowList.set(size / 2 - 1, 1);
                rowList.set(size / 2, -1);
            }
            points.add(rowList);
        }
        return points;
    }


    /**
     * 判断游戏是否结束
     * @return result
     */
    public ReversiResult judge() {
        // Each check copies points into a fresh byte panel first.
        byte[][] panel = judger.fromList(this.points);
        return judger.checkWinner(panel);
    }

    public List<Pair<Integer, Integer>> generateAllAvailablePoints() {
        byte[][] panel = judger.fromList(this.points);
        return judger.generateAllAvailablePoints(panel, this.currentPlayer == 1);
    }

    public boolean isCurrentTurn(boolean isBlack) {
        if (isBlack) {
            return this.currentPlayer == 1;
        }
        return this.currentPlayer == -1;
    }

    public void addCommand(String command, boolean isBlack) {
        PositionModel parse = PositionModel.parse(command);
        int x = parse.getX();
        int y = parse.getY();


        byte[][] panel = judger.fromList(this.points);
        // The row y is passed before the column x; afterwards the panel is copied back into
        // points, and the move is appended to the history.
        judger.reverse(panel, y, x, isBlack);
        judger.assignFromPanel(panel, this.points);
        this.cmdList.add(Lists.newArrayList(isBlack
                ? CommonValue.blackStr() : CommonValue.whiteStr(), command));
    }

    public boolean existCommand(String command) {
        PositionModel parse = PositionModel.parse(command);
        int x = parse.getX();
        int y = parse.getY();
        // Reads points by row, then column; any nonzero cell means the square is taken.
        return this.points.get(y).get(x) != 0;
    }

    public boolean validateCommand(String command, boolean isBlack) {
        PositionModel parse = PositionModel.parse(command);
        int x = parse.getX();
        int y = parse.getY();
        // Passes row y, then column x, into the int overload, whose parameters are named x and y
        // but receive row and column in that order.
        return validateCommand(y, x, isBlack);
    }

    public boolean validateCommand(int x, int y, boolean isBlack) {
        byte[][] panel = judger.fromList(this.points);
        return judger.validate(panel, x, y, isBlack);
    }

    public void switchColor() {
        this.colorEnum = ColorEnum.nextColor(this.getColorEnum());
    }

    /**
     * 进行下一步的跳转判断
     *
     * @return true: 可以跳转到下一步; false: 没有可跳转，当前用户状态不变
     */
    public boolean judgeToNextUser() {
        // If the opponent has a legal move, the turn passes to them; otherwise the same side moves
        // again, so black stays 1 when white has none.
        int expectedNextUser = -this.currentPlayer;
        byte[][] panel = judger.fromList(this.points);
        boolean flag = judger.hasAvailablePoints(panel, expectedNextUser == 1);
        if (flag) {
            this.currentPlayer = expectedNextUser;
        }
        return flag;
    }

    public String getCurrentPlayerColor(Locale lang) {
        return (this.currentPlayer == 1)
                ? LanCode.BLACK_PIECE.stringify(lang)
                : LanCode.WHITE_PIECE.stringify(lang);
    }

    public void undo(boolean isBlackUser) {
        pureUndo(isBlackUser);
    }

    private void pureUndo(boolean isBlackUser) {
        // 1. 如果只剩初始的 4 步，则不可以撤回任何棋子
        if (this.cmdList.size() <= 4) {
            return;
        }
        if (isBlackUser) {
            this.blackUndoTimes++;
        } else {
            this.whiteUndoTimes++;
        }
        // 2. 从数组尾端往前找该用户的最后一步（跳过前 4 个初始棋子），截掉它及之后的命令
        int targetPlayer = isBlackUser ? 1 : -1;
        // Defaults to 4, so when the user has no move after the opening, all later moves are cut.
        int targetIndex = 4;
        for (int i = this.cmdList.size() - 1; i >= 4; --i) {
            List<String> pair = this.cmdList.get(i);
            int key = Integer.parseInt(pair.get(0));
            if (key == targetPlayer) {
                targetIndex = i;
                break;
            }
        }
        // Given opening plus B, W, B (size 7), a black undo cuts at index 6 and keeps B, W; a
        // white undo cuts at 5 and keeps only B.
        this.cmdList = this.cmdList.subList(0, targetIndex);

        // 3. 在初始棋盘上重放剩余命令
        byte[][] initPanel = this.judger.fromList(buildEmptyPoints(this.size));
        for (int i = 4; i < this.cmdList.size(); ++i) {
            List<String> pair = this.cmdList.get(i);
            int playerNum = Integer.parseInt(pair.get(0));
            PositionModel parseCmd = PositionModel.parse(pair.get(1));
            int x = parseCmd.getX();
            int y = parseCmd.getY();
            this.judger.reverse(initPanel, y, x, playerNum == 1);
        }
        this.judger.assignFromPanel(initPanel, this.points);
        // The undoing side moves next, or black when only the opening remains.
        if (this.cmdList.size() <= 4) {
            this.currentPlayer = 1;
        } else {
            this.currentPlayer = targetPlayer;
        }
    }

    /**
     * 取反
     *
     * @return 点开后的新状态
     */
    public boolean switchHint() {
        this.hintOn = !this.hintOn;
        return this.hintOn;
    }
}
