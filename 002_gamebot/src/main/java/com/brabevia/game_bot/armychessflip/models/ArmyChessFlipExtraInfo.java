/*
 * Holds the whole state of one army chess flip match: a 12-row by 5-column board of pieces, a copy
 * of its starting layout, the command history, the pieces each side has lost and whose turn it is.
 * A new match comes from empty(), which deals the 50 piece values in shuffled order. A saved match
 * is read back from JSON by from() through GsonUtils. Each move is a command string that
 * addCommand checks with validateCommand, applies, and follows by handing the turn to the other
 * side. undo rebuilds the board by replaying the trimmed history onto a fresh copy of init, and
 * judge reads the result from the step count, the lost flags and the moves still open to the side
 * to move.
 */
package com.brabevia.game_bot.armychessflip.models;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipResult;
import com.brabevia.game_bot.games.entity.JsonFy;
import com.brabevia.game_bot.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@Data
public class ArmyChessFlipExtraInfo extends JsonFy {

    /**
     * Cap on recorded commands, flips and steps alike; judge calls the game even once cmdList
     * reaches it.
     */
    private static int MAX_STEP = 300;

    /**
     * Live board indexed as points.get(y).get(x), row y 0..11 and column x 0..4; a null cell is an
     * empty position.
     */
    private List<List<ArmyChessInfo>> points;

    /**
     * Starting layout that pureUndo copies back into points before replaying the remaining
     * commands, so it must not change after empty() builds it.
     */
    private List<List<ArmyChessInfo>> init;

    /**
     * Every applied command in order; black always moves first, so an even index is a black
     * command and an odd index a red one.
     */
    private List<String> cmdList = new ArrayList<>();

    /**
     * Captured pieces with a positive value, which addCommand files as black losses.
     */
    private List<ArmyChessInfo> blackDies = new ArrayList<>();

    /**
     * Captured pieces with a negative value, filed as red losses.
     */
    private List<ArmyChessInfo> redDies = new ArrayList<>();

    //1 代表黑方
    private int currentPlayer = 1;

    /**
     * Maps each piece value to its display name; a value and its negation share the same name, and
     * the sign alone tells the side.
     */
    private static Map<Integer, String> toChessNameMap = new HashMap<Integer, String>() {{
        put(-1, "地雷");
        put(-2, "炸弹");
        put(-3, "工兵");
        put(-4, "排长");
        put(-5, "连长");
        put(-6, "营长");
        put(-7, "团长");
        put(-8, "旅长");
        put(-9, "师长");
        put(-10, "军长");
        put(-11, "司令");
        put(-12, "军旗");

        put(1, "地雷");
        put(2, "炸弹");
        put(3, "工兵");
        put(4, "排长");
        put(5, "连长");
        put(6, "营长");
        put(7, "团长");
        put(8, "旅长");
        put(9, "师长");
        put(10, "军长");
        put(11, "司令");
        put(12, "军旗");
    }};

    /**
     * Returns null for any value outside -12..-1 and 1..12, including 0.
     */
    public static String toChessName(int val) {
        return toChessNameMap.get(val);
    }

    /**
     * Diagonal links, each a pair of (x, y) cells, that count as one-step moves in both
     * directions. Every right-hand cell is one of the 10 cells buildEmptyPoints leaves empty, and
     * each of those has exactly four entries, 40 pairs in all. For example, (0,1) and (1,2) are
     * linked.
     */
    private static List<Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> crossStepPairs = Lists.newArrayList(
            Pair.of(
                    Pair.of(0, 1),
                    Pair.of(1, 2)
            ),
            Pair.of(
                    Pair.of(2, 1),
                    Pair.of(1, 2)
            ),
            Pair.of(
                    Pair.of(0, 3),
                    Pair.of(1, 2)
            ),
            Pair.of(
                    Pair.of(2, 3),
                    Pair.of(1, 2)
            ),
            Pair.of(
                    Pair.of(2, 1),
                    Pair.of(3, 2)
            ),
            Pair.of(
                    Pair.of(2, 3),
                    Pair.of(3, 2)
            ),
            Pair.of(
                    Pair.of(4, 1),
                    Pair.of(3, 2)
            ),
            Pair.of(
                    Pair.of(4, 3),
                    Pair.of(3, 2)
            ),

            // -------------
            Pair.of(
                    Pair.of(1, 2),
                    Pair.of(2, 3)
            ),
            Pair.of(
                    Pair.of(1, 4),
                    Pair.of(2, 3)
            ),
            Pair.of(
                    Pair.of(3, 2),
                    Pair.of(2, 3)
            ),
            Pair.of(
                    Pair.of(3, 4),
                    Pair.of(2, 3)
            ),
            Pair.of(
                    Pair.of(0, 3),
                    Pair.of(1, 4)
            ),
            Pair.of(
                    Pair.of(2, 3),
                    Pair.of(1, 4)
            ),
            Pair.of(
                    Pair.of(0, 5),
                    Pair.of(1, 4)
            ),
            Pair.of(
                    Pair.of(2, 5),
                    Pair.of(1, 4)
            ),
            Pair.of(
                    Pair.of(2, 3),
                    Pair.of(3, 4)
            ),
            Pair.of(
                    Pair.of(2, 5),
                    Pair.of(3, 4)
            ),
            Pair.of(
                    Pair.of(4, 3),
                    Pair.of(3, 4)
            ),
            Pair.of(
                    Pair.of(4, 5),
                    Pair.of(3, 4)
            ),

            // -----------
            Pair.of(
                    Pair.of(0, 6),
                    Pair.of(1, 7)
            ),
            Pair.of(
                    Pair.of(2, 6),
                    Pair.of(1, 7)
            ),
            Pair.of(
                    Pair.of(0, 8),
                    Pair.of(1, 7)
            ),
            Pair.of(
                    Pair.of(2, 8),
                    Pair.of(1, 7)
            ),
            Pair.of(
                    Pair.of(2, 6),
                    Pair.of(3, 7)
            ),
            Pair.of(
                    Pair.of(2, 8),
                    Pair.of(3, 7)
            ),
            Pair.of(
                    Pair.of(4, 6),
                    Pair.of(3, 7)
            ),
            Pair.of(
                    Pair.of(4, 8),
                    Pair.of(3, 7)
            ),

            // -------------
            Pair.of(
                    Pair.of(1, 7),
                    Pair.of(2, 8)
            ),
            Pair.of(
                    Pair.of(1, 9),
                    Pair.of(2, 8)
            ),
            Pair.of(
                    Pair.of(3, 7),
                    Pair.of(2, 8)
            ),
            Pair.of(
                    Pair.of(3, 9),
                    Pair.of(2, 8)
            ),
            Pair.of(
                    Pair.of(0, 8),
                    Pair.of(1, 9)
            ),
            Pair.of(
                    Pair.of(2, 8),
                    Pair.of(1, 9)
            ),
            Pair.of(
                    Pair.of(0, 10),
                    Pair.of(1, 9)
            ),
            Pair.of(
                    Pair.of(2, 10),
                    Pair.of(1, 9)
            ),
            Pair.of(
                    Pair.of(2, 8),
                    Pair.of(3, 9)
            ),
            Pair.of(
                    Pair.of(2, 10),
                    Pair.of(3, 9)
            ),
            Pair.of(
                    Pair.of(4, 8),
                    Pair.of(3, 9)
            ),
            Pair.of(
                    Pair.of(4, 10),
                    Pair.of(3, 9)
            )
    );

    /**
     * Piece set of 25 negative and 25 positive values. Its 50 entries must match the 50 non-null
     * cells of buildEmptyPoints, or the deal runs short or leaves pieces unused.
     */
    private static List<Integer> allChesses = Lists.newArrayList(
                    -1, -1, -1, -2, -2, -3, -3, -3, -4, -4,
                    -4, -5, -5, -5, -6, -6, -7, -7, -8, -8,
                    -9, -9, -10, -11, -12,
                    1, 1, 1, 2, 2, 3, 3, 3, 4, 4,
                    4, 5, 5, 5,6,6,7,7,8,8, 9,9,10,11,12
            );


    /**
     * Creates one ArmyChessInfo per entry of allChesses and shuffles them with
     * Collections.shuffle's default randomness, so each new game gets a different layout.
     */
    private static List<ArmyChessInfo> shuffleChessList() {
        List<ArmyChessInfo> random = Lists.newArrayList();
        allChesses.forEach(x -> random.add(ArmyChessInfo.init(x)));
        Collections.shuffle(random);
        return random;
    }


    /**
     * A blank string (null, empty or whitespace) starts a brand-new shuffled game instead of
     * failing to parse.
     */
    public static ArmyChessFlipExtraInfo from(String extraInfo) {
        if (StringUtils.isBlank(extraInfo)) {
            return empty();
        }
        return GsonUtils.fromJson(ArmyChessFlipExtraInfo.class, extraInfo);
    }

    public static ArmyChessFlipExtraInfo empty() {
        ArmyChessFlipExtraInfo gameExtraInfo = new ArmyChessFlipExtraInfo();
        gameExtraInfo.setPoints(buildEmptyPoints());
        // init is filled with copy() of each piece rather than the same objects, which keeps
        // undo's source layout apart from later flips and moves on points.
        gameExtraInfo.setInit(copyFromPoints(gameExtraInfo.getPoints()));

        return gameExtraInfo;
    }

    /**
     * Walks the 60 cells row by row, leaves 10 fixed cells empty and deals the shuffled pieces
     * into the other 50 in order. For example, row 2 takes pieces at x = 0, 2 and 4 and leaves x =
     * 1 and 3 null.
     */
    private static List<List<ArmyChessInfo>> buildEmptyPoints() {
        List<ArmyChessInfo> chessInfos = shuffleChessList();
        int index = 0;
        List<List<ArmyChessInfo>> points = new ArrayList<>();

        for (int row = 0; row < 12; row++) {
            List<ArmyChessInfo> rowList = new ArrayList<>();
            for (int col = 0; col < 5; col++) {
                // These ten cells, (1|3, 2|4|7|9) plus (2, 3) and (2, 8), are the right-hand ends
                // of crossStepPairs and start every game empty.
                if ((col == 1 || col == 3)
                        && (row == 2
                        || row == 4
                        || row == 7
                        || row == 9)
                ) {
                    rowList.add(null);
                } else if (col == 2
                        && (row == 3
                        || row == 8)) {
                    rowList.add(null);
                } else{
                    rowList.add(chessInfos.get(index++));
                }
            }
            points.add(rowList);
        }

        return points;
    }

    /**
     * Rebuilds a 12x5 grid cell by cell, keeping nulls and calling copy() on each piece; a grid
     * with fewer rows or columns throws IndexOutOfBoundsException.
     */
    private static List<List<ArmyChessInfo>> copyFromPoints(List<List<ArmyChessInfo>> points) {
        List<List<ArmyChessInfo>> init = new ArrayList<>();
        for (int row = 0; row < 12; row++) {
            List<ArmyChessInfo> rowList = new ArrayList<>();
            for (int col = 0; col < 5; col++) {
                rowList.add(points.get(row).get(col) == null
                        ? null
                        : points.get(row).get(col).copy());
            }
            init.add(rowList);
        }

        return init;
    }

    /**
     * currentPlayer -1 is red's turn, and any other value besides 1 matches neither side.
     */
    public boolean isCurrentTurn(boolean isBlack) {
        if (isBlack) {
            return currentPlayer == 1;
        }

        return currentPlayer == -1;
    }

    public void undo(boolean isBlackUser) {
        pureUndo(isBlackUser);
    }

    /**
     * Trims the history so the undoing side is to move again, then replays it from init. Black
     * wants an even count: size 4 drops indices 3 and 2, and size 3 drops index 2, leaving 2
     * either way. Red wants an odd count: size 5 drops two to leave 3, size 4 drops one to leave
     * 3, and size 1 drops nothing.
     */
    private void pureUndo(boolean isBlackUser) {
        points = copyFromPoints(init);
        // With no history, only the board reset and black's turn are needed.
        if (cmdList.isEmpty()) {
            currentPlayer = 1;
            return;
        }

        int size = cmdList.size();
        if (isBlackUser) {
            if (size % 2 == 0) {
                // Removing size - 1 before size - 2 matters, because it removes by index and the
                // list shrinks after the first call.
                cmdList.remove(size - 1);
                cmdList.remove(size - 2);
            } else {
                cmdList.remove(size - 1);
            }
        } else {
            if (size % 2 != 0) {
                if (size > 1) {
                    cmdList.remove(size - 1);
                    cmdList.remove(size - 2);
                }
            } else {
                cmdList.remove(size - 1);
            }
        }

        // The losses and turn are cleared because replay re-adds every capture and turn change
        // from scratch, starting with black.
        List<String> mockCmds = new ArrayList<>();
        mockCmds.addAll(cmdList);
        cmdList.clear();
        blackDies.clear();
        redDies.clear();
        currentPlayer = 1;
        for (String cmd : mockCmds) {
            // Validation is skipped because these commands were accepted before; the side flag is
            // taken from the alternating currentPlayer.
            addCommand(cmd, currentPlayer > 0, true);
        }
    }

    /**
     * Applies a flip or step and hands the turn over; a command that fails validation, or matches
     * neither format, changes nothing. ignoreValidate is only for replaying history in pureUndo.
     */
    public void addCommand(String command, boolean isBlack, boolean ignoreValidate) {
        if (!ignoreValidate && !validateCommand(command, isBlack)) {
            return;
        }

        if (FlipModel.isParsable(command)) {
            FlipModel flipModel = FlipModel.of(command);
            int x = flipModel.getPoint().getX();
            int y = flipModel.getPoint().getY();
            // A flip only marks the piece; it stays in place and still hands the turn to the other
            // side.
            points.get(y).get(x).setFlip(true);

            cmdList.add(command);
            currentPlayer = -currentPlayer;
        } else if (StepModel.isParsable(command)) {
            StepModel stepModel = StepModel.of(command);
            PositionModel from = stepModel.getFrom();
            PositionModel to = stepModel.getTo();

            int xFrom = from.getX();
            int yFrom = from.getY();
            // The source cell is cleared before the target is read, and bothVanish is computed
            // before any loss is recorded, so isCounterPartMinesAllGone sees the losses as they
            // stood before this step.
            ArmyChessInfo chessInfo = points.get(yFrom).get(xFrom);
            points.get(yFrom).set(xFrom, null);

            int xTo = to.getX();
            int yTo = to.getY();
            ArmyChessInfo eatenChess = points.get(yTo).get(xTo);

            //eatenChess 和 chessInfo 同归于尽
            boolean bothVanish = chessInfo.bothVanish(eatenChess, isCounterPartMinesAllGone());

            // The captured piece is filed by its own sign. On a mutual kill the mover goes to the
            // same side's list as the eaten piece's opposite: eating a black (positive) piece
            // files the mover under redDies.
            if (eatenChess != null) {
                if (eatenChess.getValue() > 0) {
                    getBlackDies().add(eatenChess);
                } else {
                    getRedDies().add(eatenChess);
                }

                //如果双方同归于尽，则都死
                if (bothVanish) {
                    if (eatenChess.getValue() > 0) {
                        getRedDies().add(chessInfo);
                    } else {
                        getBlackDies().add(chessInfo);
                    }
                }
            }

            // On a mutual kill the target cell is left empty; otherwise the mover takes it,
            // replacing any eaten piece.
            if (bothVanish) {
                points.get(yTo).set(xTo, null);
            } else {
                points.get(yTo).set(xTo, chessInfo);
            }

            cmdList.add(command);
            currentPlayer = -currentPlayer;
        }
    }

    public void addCommand(String command, boolean isBlack) {
        addCommand(command, isBlack, false);
    }

    /**
     * Tries the step format before the flip format; a string matching neither is rejected.
     */
    public boolean validateCommand(String command, boolean isBlack) {
        if (StepModel.isParsable(command)) {
            return validateStepCommand(StepModel.of(command), isBlack);
        } else if (FlipModel.isParsable(command)) {
            return validateFlipCommand(FlipModel.of(command));
        } else {
            return false;
        }
    }

    /**
     * Only an occupied, not-yet-flipped cell can be flipped.
     */
    public boolean validateFlipCommand(FlipModel flipModel) {
        PositionModel point = flipModel.getPoint();

        int y = point.getY();
        int x = point.getX();
        ArmyChessInfo chessInfo = points.get(y).get(x);

        if (chessInfo == null) {
            return false;
        }

        return !chessInfo.isFlip();

    }

    /**
     * A step is legal when its source holds a flipped piece of the mover's side that is neither a
     * mine nor a flag, the target is reachable, and the target is empty or a piece canEat allows,
     * with yin positions off limits.
     */
    public boolean validateStepCommand(StepModel stepModel, boolean isBlack) {
        PositionModel from = stepModel.getFrom();
        PositionModel to = stepModel.getTo();

        // check from is accessible
        int xFrom = from.getX();
        int yFrom = from.getY();
        ArmyChessInfo fromChessInfo = points.get(yFrom).get(xFrom);
        if (fromChessInfo == null) {
            return false;
        }

        boolean flip = fromChessInfo.isFlip();
        if (!flip) {
            return false;
        }

        // attack only from self chess
        if (fromChessInfo.isBlack() != isBlack) {
            return false;
        }

        if (fromChessInfo.isMine()) {
            return false;
        }

        if (fromChessInfo.isFlag()) {
            return false;
        }

        // check to is accessible
        int xTo = to.getX();
        int yTo = to.getY();
        // A target outside the normal reach is still allowed for an isGongBing piece, but only
        // from railway to railway, where the path search below decides.
        if (!isNormalAccessible(from, to)) {
            if (!fromChessInfo.isGongBing()) {
                return false;
            }

            //工兵必须在铁路上行走
            if (!(from.isOnRailWay() && to.isOnRailWay())) {
                return false;
            }
        }

        // check to chess info
        ArmyChessInfo toChessInfo = points.get(yTo).get(xTo);
        // An empty target needs no capture check; only an isGongBing railway move must also pass
        // the path search, since it may turn corners.
        if (toChessInfo == null) {
            if (!fromChessInfo.isGongBing()) {
                return true;
            }

            //工兵可以从直接走 铁路上的空位
            if (from.isOnRailWay() && to.isOnRailWay()) {
                return checkGongBingOnRailWayAccessible(from, to);
            }

            return true;
        }

        // The same path search guards an isGongBing piece attacking along the railway, even when
        // the target is also in normal reach.
        if (fromChessInfo.isGongBing() && from.isOnRailWay() && to.isOnRailWay()) {
            if (!checkGongBingOnRailWayAccessible(from, to)) {
                return false;
            }
        }
        //check if is yin position
        if (to.isYinPosition()) {
            // A piece standing on a yin position cannot be attacked, whatever canEat would say.
            return false;
        }

        // eat
        return fromChessInfo.canEat(toChessInfo, isCounterPartMinesAllGone());
    }

    /**
     * A target counts as reachable if it is one orthogonal step away, in a straight line along the
     * railway at any distance with every cell between empty railway, or one of the crossStepPairs
     * links. The same cell (diff 0) is
     * rejected.
     */
    private boolean isNormalAccessible(PositionModel from, PositionModel to) {
        int fromX = from.getX();
        int fromY = from.getY();
        int toX = to.getX();
        int toY = to.getY();

        //是否相邻
        int diff = Math.abs(fromX - toX) + Math.abs(fromY - toY);
        if (diff <= 0) {
            return false;
        }

        if (diff == 1) {
            return true;
        }

        //在铁路上
        if (from.isOnRailWay()
                && to.isOnRailWay()
                && (fromX == toX || fromY == toY)
                && isStraightRailWayClear(fromX, fromY, toX, toY)
        ) {
            return true;
        }

        // 特殊斜线
        for (Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> crossStepPair : crossStepPairs) {
            // Each pair is matched in both directions, so (0,1) to (1,2) and (1,2) to (0,1) both
            // pass.
            Pair<Integer, Integer> left = crossStepPair.getLeft();
            Pair<Integer, Integer> right = crossStepPair.getRight();
            if (left.getLeft().equals(fromX)
                    && left.getRight().equals(fromY)
                    && right.getLeft().equals(toX)
                    && right.getRight().equals(toY)
            ) {
                return true;
            }

            if (left.getLeft().equals(toX)
                    && left.getRight().equals(toY)
                    && right.getLeft().equals(fromX)
                    && right.getRight().equals(fromY)
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Steps one cell at a time toward the target, with the target itself excluded. Every cell
     * between must be railway and empty. For (0,1) to (0,5) it checks (0,2), (0,3) and (0,4). The
     * caller ensures the two cells share a row or column, so signum gives a straight walk.
     */
    private boolean isStraightRailWayClear(int fromX, int fromY, int toX, int toY) {
        int dx = Integer.signum(toX - fromX);
        int dy = Integer.signum(toY - fromY);
        int x = fromX + dx;
        int y = fromY + dy;
        while (x != toX || y != toY) {
            if (!PositionModel.isOnRailWay(x, y) || points.get(y).get(x) != null) {
                return false;
            }
            x += dx;
            y += dy;
        }
        return true;
    }


    /**
     * Candidate targets of one move from a cell: its in-bounds orthogonal neighbours plus any
     * diagonal partners from crossStepPairs. judge uses it only to probe for some legal move, so
     * long railway moves are not listed.
     */
    private List<PositionModel> adjacentSingleMovesPositions(PositionModel from) {
        int x = from.getX();
        int y = from.getY();

        List<PositionModel> collect = adjacent(x, y).stream().map(PositionModel::parse).collect(Collectors.toList());


        for (Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> crossStepPair : crossStepPairs) {
            Pair<Integer, Integer> left = crossStepPair.getLeft();
            Pair<Integer, Integer> right = crossStepPair.getRight();

            if (left.getLeft().equals(x) && left.getRight().equals(y)) {
                collect.add(PositionModel.parse(right));
            } else if (right.getLeft().equals(x) && right.getRight().equals(y)) {
                collect.add(PositionModel.parse(left));
            }
        }

        return collect;


    }

    /**
     * Reads the opponent of the side to move: black (positive) looks at redDies and red at
     * blackDies. It is true only when exactly three mines are lost, the count each side has in
     * allChesses.
     */
    private boolean isCounterPartMinesAllGone() {
        if (currentPlayer > 0) {
            return getRedDies().stream().filter(ArmyChessInfo::isMine).count() == 3;
        } else {
            return getBlackDies().stream().filter(ArmyChessInfo::isMine).count() == 3;
        }
    }

    /**
     * Runs a depth-first search over railway cells for an isGongBing piece, seeding the visited
     * set with the start cell.
     */
    private boolean checkGongBingOnRailWayAccessible(PositionModel from, PositionModel to) {
        if (!from.isOnRailWay() || !to.isOnRailWay()) {
            return false;
        }

        int fromX = from.getX();
        int fromY = from.getY();
        int toX = to.getX();
        int toY = to.getY();

        Set<String> cache = new HashSet<>();
        cache.add(buildUniqueTag(fromX, fromY));
        return checkAccessible(fromX, fromY, toX, toY, cache);
    }

    /**
     * Recursive search with shared visited tags. A neighbour equal to the target succeeds even if
     * occupied, while other cells are only crossed when empty. Each cell entered must be on the
     * railway, so an empty off-railway cell ends that branch.
     */
    private boolean checkAccessible(int fromX, int fromY, int toX, int toY, Set<String> cache) {
        if (!PositionModel.isOnRailWay(fromX, fromY)) {
            return false;
        }

        cache.add(buildUniqueTag(fromX, fromY));
        List<Pair<Integer, Integer>> adjacents = adjacent(fromX, fromY);

        for (Pair<Integer, Integer> adjacent : adjacents) {
            int x = adjacent.getLeft();
            int y = adjacent.getRight();

            // Visited cells are skipped so the search cannot loop around railway circuits.
            if (cache.contains(buildUniqueTag(x, y))) {
                continue;
            }

            if (x == toX && y == toY) {
                return true;
            }

            if (points.get(y).get(x) != null) {
                continue;
            }

            if (checkAccessible(x, y, toX, toY, cache)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tags are "x-y" text, such as "3-10", used only as keys in the visited set.
     */
    private String buildUniqueTag(int x, int y) {
        return x + "-" + y;
    }


    /**
     * Returns the up to four orthogonal neighbours inside the 5x12 board, in the order right,
     * left, up, down.
     */
    private List<Pair<Integer, Integer>> adjacent(int x, int y) {
        List<Pair<Integer, Integer>> adjacent = new ArrayList<>();
        if (x + 1 <= 4) {
            adjacent.add(Pair.of(x + 1, y));
        }
        if (x - 1 >= 0) {
            adjacent.add(Pair.of(x - 1, y));
        }
        if (y - 1 >= 0) {
            adjacent.add(Pair.of(x, y - 1));
        }
        if (y + 1 <= 11) {
            adjacent.add(Pair.of(x, y + 1));
        }

        return adjacent;
    }


    /**
     * Progress text such as "12 / 300", counting both flips and steps.
     */
    public String getStepMark() {
        return cmdList.size() + " / " + MAX_STEP;
    }

    /**
     * Checks in order: the step cap gives a draw; a lost black flag means red wins; a lost red
     * flag means black wins. Any face-down piece keeps the game going. Otherwise the side to move
     * loses if none of its pieces has a valid single move.
     */
    public ArmyChessFlipResult judge() {
        //步数到达上限
        if (cmdList.size() >= MAX_STEP) {
            return ArmyChessFlipResult.EVEN;
        }

        // dies check black
        if (getBlackDies().stream().filter(ArmyChessInfo::isFlag).count() > 0) {
            return ArmyChessFlipResult.RED_WIN;
        }

        // dies check red
        if (getRedDies().stream().filter(ArmyChessInfo::isFlag).count() > 0) {
            return ArmyChessFlipResult.BLACK_WIN;
        }

        // Rows are i and columns j, so each piece's position is built as parse(j, i), x first.
        for (int i = 0; i < points.size(); i++) {
            for (int j = 0; j < points.get(i).size(); j++) {
                ArmyChessInfo chessInfo = points.get(i).get(j);
                if (chessInfo == null) {
                    continue;
                }

                //还有未翻的子
                if (!chessInfo.isFlip()) {
                    return ArmyChessFlipResult.NOT_END;
                }

                // Only the pieces of the side to move matter; the opponent's mobility is not
                // checked here.
                if (!chessInfo.isPlayersChess(currentPlayer)) {
                    continue;
                }

                //构造一个位置实体
                PositionModel from = PositionModel.parse(j, i);
                // Each probe builds the step command text from the two positions and runs it
                // through the full validation, so it honours the same capture and yin rules as a
                // real move.
                for (PositionModel to : adjacentSingleMovesPositions(from)) {
                    String mockCmd = from.formCommand() + to.formCommand();
                    if (validateCommand(mockCmd, currentPlayer > 0)) {
                        return ArmyChessFlipResult.NOT_END;
                    }
                }
            }
        }

        // Every piece is flipped and the side to move has no legal single move, so the other side
        // wins.
        return currentPlayer > 0 ? ArmyChessFlipResult.RED_WIN : ArmyChessFlipResult.BLACK_WIN;
    }


}
