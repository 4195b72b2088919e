/*
 * Holds the full state of a flip-chess game on a 4-row by 8-column board and is serialized to and
 * from JSON. A new game shuffles 32 pieces face down and keeps a deep copy of that layout.
 * addCommand accepts a flip or a move only after validateCommand passes, then updates the board,
 * logs the command and passes the turn. Undo rebuilds the board from the saved layout and replays
 * a shortened command log. judge ends the game on the step limit or when the side to move has
 * nothing left to do.
 */
package com.brabevia.game_bot.chessflip.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.chessflip.enums.ChessFlipResult;
import com.brabevia.game_bot.chessflip.enums.ColorEnum;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 记录翻棋扩展信息
 */
@Data
public class ChessFlipExtraInfo extends JsonFy {

    /**
     * Once cmdList holds this many commands, judge returns EVEN; getStepMark also shows it.
     */
    private static int MAX_STEP = 200;

    /**
     * Positive values are black pieces and negative values are red pieces, matching the signs in
     * allChesses.
     */
    private static Map<Integer, String> toChessNameMap = new HashMap<Integer, String>() {{
        put(-1, "兵");
        put(-2, "炮");
        put(-3, "傌");
        put(-4, "俥");
        put(-5, "相");
        put(-6, "仕");
        put(-7, "帥");
        put(1, "卒");
        put(2, "砲");
        put(3, "馬");
        put(4, "車");
        put(5, "象");
        put(6, "士");
        put(7, "將");
    }};

    /**
     * Returns null for any value not in the map, such as 0.
     */
    public static String toChessName(int val) {
        return toChessNameMap.get(val);
    }

    /*
    数字含义: 1-7 黑方子力分别是： 卒-砲-马-车-象-士-将 ， -1 - -7  红方子力分别是: 兵-炮-傌-俥-相-仕-帥
     */
    private static List<Integer> allChesses = Lists.newArrayList(
            1, 1, 1, 1, 1, // 卒
            2, 2, // 砲
            3, 3, // 马
            4, 4, // 车
            5, 5, // 象
            6, 6, // 士
            7, // 将
            -1, -1, -1, -1, -1, // 兵
            -2, -2, // 炮
            -3, -3, // 傌
            -4, -4, // 俥
            -5, -5, // 相
            -6, -6, // 仕
            -7 // 帥
    );

    /**
     * Read as points.get(y).get(x). A null cell is an empty square, left behind when a piece moves
     * away or captures.
     */
    private List<List<ChessInfo>> points; // x: 横坐标 0-7 向右   y: 纵坐标 0-3 向下
    /**
     * Built with ChessInfo.copy, so flipping pieces in points does not change it; undo restores
     * the board from it.
     */
    private List<List<ChessInfo>> init; // 初始布局
    private ColorEnum colorEnum = ColorEnum.DEFAULT_COLOR; // 棋盘配色
    /**
     * Kept in the order applied. The order matters because undo replays the list from the first
     * entry.
     */
    private List<String> cmdList = new ArrayList<>();  // 已执行的命令: 移动或翻子
    /**
     * Captured pieces with a positive value go here. Captured negative pieces go to redDies.
     */
    private List<ChessInfo> blackDies = new ArrayList<>(); // 黑方死亡棋子
    private List<ChessInfo> redDies = new ArrayList<>(); // 红方死亡棋子
    /**
     * Starts at 1, so black moves first. It is negated after every accepted command.
     */
    private int currentPlayer = 1; // -1 红方   1  黑方

    /**
     * A null or blank string starts a freshly shuffled game instead of a parse.
     */
    public static ChessFlipExtraInfo from(String extraInfo) {
        if (StringUtils.isBlank(extraInfo)) {
            return empty();
        }
        return GsonUtils.fromJson(ChessFlipExtraInfo.class, extraInfo);
    }

    /**
     * 生成新的乱序初始化数据
     */
    public static ChessFlipExtraInfo empty() {
        ChessFlipExtraInfo gameExtraInfo = new ChessFlipExtraInfo();
        // points must be set before init, because init is copied from it.
        gameExtraInfo.setPoints(buildEmptyPoints());
        gameExtraInfo.setInit(copyFromPoints(gameExtraInfo.getPoints()));
        return gameExtraInfo;
    }

    /**
     * Fills rows in order, so a cell takes shuffled element y*8+x; for example, y=1 and x=2 takes
     * element 10. The 32 entries of allChesses fill all 32 cells.
     */
    private static List<List<ChessInfo>> buildEmptyPoints() {
        List<ChessInfo> chessInfos = shuffleChessList();
        int index = 0;
        List<List<ChessInfo>> points = new ArrayList<>();
        for (int y = 0; y < 4; y++) {
            List<ChessInfo> yPoints = new ArrayList<>();
            for (int x = 0; x < 8; x++) {
                yPoints.add(chessInfos.get(index++));
            }
            points.add(yPoints);
        }
        return points;
    }

    /**
     * Calls copy on every cell, so it expects a full grid with no nulls. That holds for init and
     * for freshly built points.
     */
    private static List<List<ChessInfo>> copyFromPoints(final List<List<ChessInfo>> points) {
        List<List<ChessInfo>> init = new ArrayList<>();
        for (int y = 0; y < 4; y++) {
            List<ChessInfo> yPoints = new ArrayList<>();
            for (int x = 0; x < 8; x++) {
                yPoints.add(points.get(y).get(x).copy());
            }
            init.add(yPoints);
        }
        return init;
    }

    private static List<ChessInfo> shuffleChessList() {
        List<ChessInfo> random = Lists.newArrayList();
        allChesses.forEach(x -> {
            random.add(ChessInfo.init(x));
        });
        Collections.shuffle(random);
        return random;
    }

    /**
     * true means black, which corresponds to currentPlayer == 1.
     */
    public boolean isCurrentTurn(boolean isBlack) {
        if (isBlack) {
            return currentPlayer == 1;
        } else {
            return currentPlayer == -1;
        }
    }

    /**
     * 添加命令
     */
    public void addCommand(String command, boolean isBlack) {
        // A command that fails validation is dropped silently: the board, the log and the turn
        // stay unchanged.
        if (!validateCommand(command, isBlack)) {
            return;
        }
        if (FlipModel.isParsable(command)) { //翻子
            FlipModel flipModel = FlipModel.of(command);
            int x = flipModel.getPoint().getX();
            int y = flipModel.getPoint().getY();
            // A flip reveals a piece in place, yet it still uses up the player's turn.
            points.get(y).get(x).setFlip(true);

            cmdList.add(command);
            currentPlayer = -currentPlayer;
            return;

        }
        if (StepModel.isParsable(command)) { // 移动
            StepModel stepModel = StepModel.of(command);
            PositionModel from = stepModel.getFrom();
            PositionModel to = stepModel.getTo();

            //移走
            int xFrom = from.getX();
            int yFrom = from.getY();
            // Read the moving piece before its origin is cleared to null.
            ChessInfo chessInfo = points.get(yFrom).get(xFrom);
            points.get(yFrom).set(xFrom, null);
            //吃子
            int xTo = to.getX();
            int yTo = to.getY();
            // A captured piece is forced face up and goes to the dead list chosen by the sign of
            // its value.
            ChessInfo eatenChess = points.get(yTo).get(xTo);
            if (eatenChess != null) {
                eatenChess.setFlip(true);
                if (eatenChess.getValue() > 0) {
                    getBlackDies().add(eatenChess);
                } else {
                    getRedDies().add(eatenChess);
                }
            }
            //移动
            points.get(yTo).set(xTo, chessInfo);
            cmdList.add(command);
            currentPlayer = -currentPlayer;
            return;
        }
    }

    /**
     * Move syntax is tried before flip syntax. Any other string is rejected.
     */
    public boolean validateCommand(String command, boolean isBlack) {
        if (StepModel.isParsable(command)) { // 移动
            return validateStepCommand(StepModel.of(command), isBlack);
        } else if (FlipModel.isParsable(command)) { //翻子
            return validateFlipCommand(FlipModel.of(command));
        }
        return false;
    }

    /**
     * 校验移动指令是否合法(起点存在、已翻、同色，起点与终点同行或同列)
     * 吃子校验(被吃子已翻、非同色、符合吃子规则)
     */
    public boolean validateStepCommand(StepModel stepModel, boolean isBlack) {
        // 已翻校验
        PositionModel from = stepModel.getFrom();
        PositionModel to = stepModel.getTo();
        int xFrom = from.getX();
        int yFrom = from.getY();
        ChessInfo fromChessInfo = points.get(yFrom).get(xFrom);
        if (fromChessInfo == null) {
            return false;
        }
        boolean flip = fromChessInfo.isFlip();
        if (!flip) {
            return false;
        }

        // 同色校验
        if (fromChessInfo.isBlack() != isBlack) {
            return false;
        }

        //           来源与目的合法性校验
        int xTo = to.getX();
        int yTo = to.getY();
        //x1 = x2 || y1 = y2
        if (!(xFrom == xTo || yFrom == yTo)) {
            return false;
        }

        // One coordinate is already equal, so this is the distance along the line; for example,
        // (1,0) to (4,0) gives 3.
        int absStep = Math.abs(
                Math.abs(xTo - xFrom)
                        + Math.abs(yTo - yFrom));

        // Zero only when the origin and the target are the same square.
        if (absStep <= 0) {
            return false;
        }

        ChessInfo toChessInfo = points.get(yTo).get(xTo);

        // 相邻移动: 目标为空可直接走, 否则需为已翻的对方棋子且可吃
        if (absStep == 1) {
            if (toChessInfo == null) {
                return true;
            }
            if (!toChessInfo.isFlip()) {
                return false;
            }
            if (toChessInfo.isBlack() == isBlack) { // 同色
                return false;
            }
            // false marks an adjacent capture, as opposed to the jump capture below.
            return fromChessInfo.canEat(toChessInfo, false);
        }

        // 非相邻移动必须吃子
        if (toChessInfo == null) {
            return false;
        }

        // 跳格吃子中间必须恰好隔一个棋子
        if (findCountBetween(xFrom, yFrom, xTo, yTo) != 1) {
            return false;
        }
        return fromChessInfo.canEat(toChessInfo, true);
    }

    /**
     * 计算两个点之间的棋子数量
     */
    private int findCountBetween(int fromX, int fromY, int toX, int toY) {
        int count = 0;
        // Equal x means a scan of that column. Otherwise the scan runs along row toY, which equals
        // fromY after the caller's same-line check.
        if (fromX == toX) {
            if (fromY > toY) {
                for (int i = toY + 1; i <= fromY - 1; i++) {
                    ChessInfo chessInfo = points.get(i).get(toX);
                    if (chessInfo != null) {
                        count++;
                    }
                }
            } else {
                for (int i = fromY + 1; i <= toY - 1; i++) {
                    ChessInfo chessInfo = points.get(i).get(toX);
                    if (chessInfo != null) {
                        count++;
                    }
                }
            }
        } else {
            if (fromX > toX) {
                for (int i = toX + 1; i <= fromX - 1; i++) {
                    ChessInfo chessInfo = points.get(toY).get(i);
                    if (chessInfo != null) {
                        count++;
                    }
                }
            } else {
                for (int i = fromX + 1; i <= toX - 1; i++) {
                    ChessInfo chessInfo = points.get(toY).get(i);
                    if (chessInfo != null) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public boolean validateFlipCommand(FlipModel flipModel) {
        PositionModel point = flipModel.getPoint();
        int y = point.getY();
        int x = point.getX();
        // A flip is legal only on an occupied square that is still face down.
        ChessInfo chessInfo = points.get(y).get(x);
        if (chessInfo == null) {
            return false;
        }
        return !chessInfo.isFlip();
    }

    public void switchColor() {
        // Changes only the display colour scheme, never the game state.
        this.colorEnum = ColorEnum.nextColor(getColorEnum());
    }

    public boolean judgeToNextUser() {
        // Always returns true.
        return true;
    }

    public String getCurrentPlayerColor() {
        // 1 is black, and any other value is red.
        return currentPlayer == 1 ? "黑" : "红";
    }

    public void undo(boolean isBlackUser) {
        // 悔棋
        pureUndo(isBlackUser);
    }

    private void pureUndo(boolean isBlackUser) {
        // The board is reset first, so the replay below starts from the original shuffled layout.
        points = copyFromPoints(init);
        // With no commands, undo only resets the board and gives the turn back to black.
        if (cmdList.isEmpty()) {
            currentPlayer = 1;
            return;
        }
        int size = cmdList.size();
        if (isBlackUser) {
            // Black plays commands 0, 2, 4 and so on. An even count means red moved last, so red's
            // move and black's move both go; for example, size 4 removes entries 3 and 2.
            if (size % 2 == 0) { // 双数
                cmdList.remove(size - 1);
                cmdList.remove(size - 2);
            } else {
                cmdList.remove(size - 1);
            }
        } else {  // 红方悔棋
            // For red the parity is mirrored. An odd count means black made the last command, so
            // both it and red's previous command are removed. If the count is 1, red has no
            // command yet and nothing is removed.
            if (size % 2 != 0) {
                if (size > 1) {
                    cmdList.remove(size - 1);
                    cmdList.remove(size - 2);
                }
            } else {
                cmdList.remove(size - 1);
            }
        }

        // The remaining commands are copied, because addCommand appends to cmdList as it replays.
        // The captured lists are cleared because the replay captures those pieces again.
        List<String> mockCmds = new ArrayList<>();
        mockCmds.addAll(cmdList);
        cmdList.clear();
        blackDies.clear();
        redDies.clear();
        currentPlayer = 1; // 下一手黑走
        for (String cmd : mockCmds) {
            // Each replayed command is validated again, and the side comes from the turn as it
            // alternates.
            addCommand(cmd, currentPlayer > 0);
        }
    }


    public ChessFlipResult judge() {
        // The step limit is checked before the board scan, so a long game is a draw even when
        // moves remain.
        if (cmdList.size() >= MAX_STEP) {
            return ChessFlipResult.EVEN;
        }

        for (int i = 0; i < points.size(); i++) {
            for (int j = 0; j < points.get(i).size(); j++) {
                ChessInfo chessInfo = points.get(i).get(j);
                if (chessInfo == null) {
                    continue;
                }
                // 存在未翻棋子则对局未结束
                if (!chessInfo.isFlip()) {
                    return ChessFlipResult.NOT_END;
                }
                // 当前一方如果还能走棋则对局未结束
                if (chessInfo.isPlayersChess(currentPlayer)) {
                    PositionModel from = PositionModel.parse(j, i);
                    // 判断横竖方向是否存在可移动的目标
                    for (int k = 0; k < 4; k++) {
                        if (k != i) {
                            PositionModel to = PositionModel.parse(j, k);
                            String mockCmd = from.formCommand() + to.formCommand();
                            if (validateCommand(mockCmd, currentPlayer > 0)) {
                                return ChessFlipResult.NOT_END;
                            }
                        }
                    }

                    // Tries every other column in this row in the same way.
                    for (int k = 0; k < 8; k++) {
                        if (k != j) {
                            PositionModel to = PositionModel.parse(k, i);
                            String mockCmd = from.formCommand() + to.formCommand();
                            if (validateCommand(mockCmd, currentPlayer > 0)) {
                                return ChessFlipResult.NOT_END;
                            }
                        }
                    }
                }
            }
        }
        // Every piece is face up and the side to move has no legal move, so that side loses: black
        // to move gives RED_WIN.
        return currentPlayer > 0 ? ChessFlipResult.RED_WIN : ChessFlipResult.BLACK_WIN;
    }

    public String getStepMark() {
        // For example, after 37 commands this returns "37 / 200".
        return cmdList.size() + " / " + MAX_STEP;
    }
}
