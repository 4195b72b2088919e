/*
 * Judges a gomoku board after a stone is placed at (x, y), where cells hold 1 for black, -1 for
 * white and 0 for empty, and borderSize bounds every coordinate probe. checkWinner returns the
 * first result that applies, in this order: a forbidden black move in FORBID mode, a line of five
 * or more, a full board, and otherwise not ended. Black moves are forbidden for an overline, two
 * threes or two fours, unless they also make exactly five. The three-detectors write black onto
 * the placed cell, test each extension point by recursing into isForbiddenMove, and then write the
 * saved value back.
 */
package com.brabevia.game_bot.gomoku.utils;

import com.brabevia.game_bot.gomoku.enums.GomokuResult;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 五子棋判断器
 */
@AllArgsConstructor(staticName = "of")
@Data
public class GomokuJudger {
    /**
     * Side length used by isInBounds for both axes; the board array must be at least this large in
     * each dimension, or reads that pass the bounds test will throw.
     */
    private int borderSize;

    // 四个方向（横向、纵向、斜向、反斜向）
    private static final int[][] directions = {
            {1, 0},  // 水平
            {0, 1},  // 垂直
            {1, 1},  // 右下
            {1, -1} // 右上
    };

    /**
     * 检查赢家
     */
    public GomokuResult checkWinner(byte[][] board, ModeEnum mode, int x, int y) {
        // An empty cell at (x, y) means no stone is there to judge, so the game is reported as not
        // ended.
        byte currentPlayer = board[x][y];
        if (currentPlayer == 0) {
            return GomokuResult.NOT_END;
        }

        // 禁手规则：仅对黑棋生效
        // An exact five in any line wins over a forbidden shape; {0, 0} excludes no direction.
        if (mode == ModeEnum.FORBID && currentPlayer == 1
                && !hasFiveConsecutiveBlack(board, x, y, new int[]{0, 0}) && isForbiddenMove(board, x, y)) {
            // The forbidden check runs before the win check, so in FORBID mode six black in a row
            // gives FORBIDDEN: hasFiveConsecutiveBlack needs a count of exactly 5 and fails, and
            // isOverline then sees 6.
            return GomokuResult.FORBIDDEN;
        }

        // 五子连珠判断
        if (countConsecutive(board, x, y, currentPlayer) >= 5) {
            // The check is five or more, so a white six, or a black six outside FORBID mode, still
            // wins.
            return currentPlayer == 1 ? GomokuResult.BLACK_WIN : GomokuResult.WHITE_WIN;
        }

        // The draw check runs after the win check, so a last move that fills the board and makes
        // five is still reported as a win.
        if (checkFull(board)) {
            return GomokuResult.EVEN;
        }

        return GomokuResult.NOT_END;
    }

    // 校验是否棋盘已经满了
    private boolean checkFull(byte[][] board) {
        // Scans every cell and stops at the first empty one; on a board with no rows the loop
        // never runs and the board counts as full.
        for (byte[] bytes : board) {
            for (byte aByte : bytes) {
                if (aByte == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 判断禁手
     */
    public boolean isForbiddenMove(byte[][] board, int x, int y) {
        // Any one of the three shapes is enough; the cheaper overline test runs first and
        // short-circuits the rest.
        if (isOverline(board, x, y)) {
            return true;
        }

        // Each direction adds at most one three, so two threes must lie in different directions.
        if (countDoubleThrees(board, x, y) >= 2) {
            return true;
        }

        return countDoubleFours(board, x, y) >= 2;
    }

    /**
     * 长连判断
     */
    private boolean isOverline(byte[][] board, int x, int y) {
        // The longest black run through (x, y) in any direction; the point itself always counts as
        // one, so a run of 6 or more is an overline.
        return countConsecutive(board, x, y, 1) > 5;
    }

    /**
     * 统计活三和跳活三的数量
     */
    private int countDoubleThrees(byte[][] board, int x, int y) {
        int count = 0;

        // 检查四个方向上的三数
        for (int[] dir : directions) {
            // The jump-three test runs only when the direction has no straight live three, which
            // keeps one direction from being counted twice.
            if (isLiveThree(board, x, y, dir)) {
                count++;
            } else if (isJumpThree(board, x, y, dir)) {
                count++;
            }
        }

        return count;
    }

    /**
     * 判断是否是连续活三
     */
    private boolean isLiveThree(byte[][] board, int x, int y, int[] dir) {
        int xd = dir[0];
        int yd = dir[1];

        // 依次检查包含落子点的三个窗口：
        // - 三格均为黑子（落子点视为黑子）
        // - 两端必须为空，外侧不能有黑子，且外侧不能同时为白子或同时越界
        // - 至少一个端点延伸后可形成不被禁手的四
        for (int i = -2; i <= 0; i++) {
            // i picks which of the three cells the placed point occupies; for example, i = -1
            // tests offsets -1, 0 and 1 along dir.
            boolean isConsecutiveBlackThree = true;

            // 检查三个连续的黑子
            for (int j = 0; j <= 2; j++) {
                int x1 = x + (i + j) * xd;
                int y1 = y + (i + j) * yd;
                // The placed point counts as black whatever the board holds there, so the test
                // also works while (x, y) is only being considered.
                if (!((x1 == x && y1 == y) || (isInBounds(x1, y1) && isBlack(board, x1, y1)))) {
                    isConsecutiveBlackThree = false;
                    break;
                }
            }

            if (isConsecutiveBlackThree) {
                // 判断两端是否为空位
                int endX1 = x + (i - 1) * xd;
                int endY1 = y + (i - 1) * yd;
                int endX2 = x + (i + 3) * xd;
                int endY2 = y + (i + 3) * yd;
                if (isInBounds(endX1, endY1) && isNil(board, endX1, endY1)
                        && isInBounds(endX2, endY2) && isNil(board, endX2, endY2)) {
                    // 检查外侧是否有子遮挡
                    int outerX1 = x + (i - 2) * xd;
                    int outerY1 = y + (i - 2) * yd;
                    int outerX2 = x + (i + 4) * xd;
                    int outerY2 = y + (i + 4) * yd;

                    // A black outer cell at offset i-2 or i+4 rejects this window, and so do two
                    // white outer cells or two off-board outer cells; rejecting moves on to the
                    // next value of i.
                    if ((isBlack(board, outerX1, outerY1)
                            || isBlack(board, outerX2, outerY2))
                            || (isWhite(board, outerX1, outerY1)
                            && isWhite(board, outerX2, outerY2))
                            || (!isInBounds(outerX1, outerY1)
                            && !isInBounds(outerX2, outerY2))) {
                        continue;
                    }

                    // The first window that reaches this point decides the result, so later
                    // windows are not tried even if the result here is false.
                    int liveFourCount = 0;
                    // The current value is saved so it can be written back after the cell is
                    // forced to black for the nested checks.
                    byte placedStone = board[x][y];

                    // 外左点为空时，检查左端点落子后是否不成五连且不是禁手
                    if (isNil(board, outerX1, outerY1)) {
                        // The placed stone is forced to black for the nested check and then restored
                        // to its earlier value; the board is changed in place during the
                        // call, so it must not be shared with other threads while it runs.
                        board[x][y] = 1;
                        // The check excludes dir, so only five made through the end point in
                        // another direction is tested; isForbiddenMove then recurses with the end
                        // point treated as the new move.
                        if (!hasFiveConsecutiveBlack(board, endX1, endY1, dir)) {
                            if (!isForbiddenMove(board, endX1, endY1)) {
                                liveFourCount++;
                            }
                        }
                        board[x][y] = placedStone;
                    }

                    // 外右点为空时，检查右端点落子后是否不成五连且不是禁手
                    if (isNil(board, outerX2, outerY2)) {
                        // Same test for the right end, with the placed cell again forced to black
                        // and then restored.
                        board[x][y] = 1;
                        if (!hasFiveConsecutiveBlack(board, endX2, endY2, dir)) {
                            if (!isForbiddenMove(board, endX2, endY2)) {
                                liveFourCount++;
                            }
                        }
                        board[x][y] = placedStone;
                    }

                    // 至少一个端点可形成有效的四即为活三
                    return liveFourCount > 0;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否是跳三
     */
    private boolean isJumpThree(byte[][] board, int x, int y, int[] dir) {
        int xd = dir[0];
        int yd = dir[1];

        // 依次检查包含落子点的四个窗口：
        // - 四格内为三个黑子（落子点视为黑子）加一个空位，不能有白子或越界
        // - 两端必须为空，外侧不能有黑子
        // - 在中间空位落子后可形成不被禁手的四
        for (int i = -3; i <= 0; i++) {
            // i picks which of four cells the placed point occupies; for example, i = -3 covers
            // offsets -3 to 0.
            boolean isJumpBlackThree = true;

            // 逐点检查，判断四格内是否为三个黑子加一个空位
            int nilCount = 0;
            Pair<Integer, Integer> liveFourPoint = null;

            for (int j = 0; j <= 3; j++) {
                int x1 = x + (i + j) * xd;
                int y1 = y + (i + j) * yd;
                // The placed point is skipped, so the other three cells must be two black and
                // exactly one empty.
                if ((x1 == x && y1 == y)) {
                    continue;
                } else {
                    // A white or off-board cell inside the four rules out a jump three in this
                    // window.
                    if (!isInBounds(x1, y1) || isWhite(board, x1, y1)) {
                        isJumpBlackThree = false;
                        break;
                    } else if (isNil(board, x1, y1)) {
                        nilCount++;
                        // The single empty cell is remembered; filling it would turn the three
                        // into a four.
                        liveFourPoint = Pair.of(x1, y1);
                        if (nilCount > 1) {
                            isJumpBlackThree = false;
                            break;
                        }
                    }
                }
            }

            if (isJumpBlackThree && nilCount == 1) {
                // 判断两端是否为空位
                int endX1 = x + (i - 1) * xd;
                int endY1 = y + (i - 1) * yd;
                // Offsets i-1 and i+4 are the cells bordering the four-cell window; both must be
                // on the board and empty.
                int endX2 = x + (i + 4) * xd;
                int endY2 = y + (i + 4) * yd;
                if (isInBounds(endX1, endY1) && isNil(board, endX1, endY1)
                        && isInBounds(endX2, endY2) && isNil(board, endX2, endY2)) {
                    // 检查外侧是否有子遮挡
                    endX1 = x + (i - 2) * xd;
                    endY1 = y + (i - 2) * yd;
                    endX2 = x + (i + 5) * xd;
                    endY2 = y + (i + 5) * yd;

                    if ((isBlack(board, endX1, endY1) || isBlack(board, endX2, endY2))) {
                        continue;
                    }

                    Integer liveFourX = liveFourPoint.getLeft();
                    Integer liveFourY = liveFourPoint.getRight();
                    int liveFourCount = 0;

                    // 检查中间空位落子后是否不成五连且不是禁手
                    byte placedStone = board[x][y];
                    // The placed cell is forced to black so the nested checks see it as part of
                    // the shape; it is restored on the next step.
                    board[x][y] = 1;
                    if (!hasFiveConsecutiveBlack(board, liveFourX, liveFourY, dir)) {
                        if (!isForbiddenMove(board, liveFourX, liveFourY)) {
                            liveFourCount++;
                        }
                    }
                    board[x][y] = placedStone;

                    // 空位可形成有效的四即为跳三
                    return liveFourCount > 0;
                }
            }
        }
        return false;
    }

    /**
     * 统计是否四四禁手（统计冲四和活四的数量）
     */
    private int countDoubleFours(byte[][] board, int x, int y) {
        int count = 0;

        // 检查四个方向上的四数
        for (int[] dir : directions) {
            // Each special shape is two fours in one direction and adds 2, so it alone makes a
            // double four; other directions add at most 1 each.
            if (isSpecialFourFour_1(board, x, y, dir)) {
                count += 2;
            } else if (isSpecialFourFour_2(board, x, y, dir)) {
                count += 2;
            } else if (isSpecialFourFour_3(board, x, y, dir)) {
                count += 2;
            } else if (isLiveFour(board, x, y, dir)) {
                count++;
            } else if (isJumpFour(board, x, y, dir)) {
                count++;
            }
        }

        return count;
    }

    /**
     * 判断特殊四四禁手1
     * 同一方向上形如 1_1X1_1（X为落子点，_为空位），两侧最外点不能为黑子，
     * 此时同一方向上同时形成两个四
     */
    private boolean isSpecialFourFour_1(byte[][] board, int x, int y, int[] dir) {
        int xd = dir[0];
        int yd = dir[1];

        // Odd steps must be black and even steps empty on both sides, giving offsets -3 to 3 as B
        // _ B X B _ B.
        for (int i = 1; i <= 3; i++) {
            int x1 = x + i * xd;
            int y1 = y + i * yd;
            int x2 = x - i * xd;
            int y2 = y - i * yd;
            if (i % 2 == 1) {
                if (!(isBlack(board, x1, y1) && isBlack(board, x2, y2))) {
                    return false;
                }
            } else {
                if (!(isNil(board, x1, y1) && isNil(board, x2, y2))) {
                    return false;
                }
            }
        }

        // 检查外侧是否有子遮挡
        int outerX1 = x + 4 * xd;
        int outerY1 = y + 4 * yd;
        int outerX2 = x - 4 * xd;
        int outerY2 = y - 4 * yd;
        if ((isBlack(board, outerX1, outerY1) || isBlack(board, outerX2, outerY2))) {
            return false;
        }

        return true;
    }

    /**
     * 判断特殊四四禁手2
     * 点右侧第1~5个点依次为：黑、黑、空、黑、非黑
     * 点左侧第1~3个点依次为：空、黑、非黑
     */
    private boolean isSpecialFourFour_2(byte[][] board, int x, int y, int[] dir) {
        int xd = dir[0];
        int yd = dir[1];

        // Offsets 1 to 5 must read B B _ B and then any non-black cell, so off-board or white
        // counts as non-black.
        for (int i = 1; i <= 5; i++) {
            int x1 = x + i * xd;
            int y1 = y + i * yd;
            if (i == 1 || i == 2 || i == 4) {
                if (!isBlack(board, x1, y1)) {
                    return false;
                }
            } else if (i == 3) {
                if (!isNil(board, x1, y1)) {
                    return false;
                }
            } else if (i == 5) {
                if (isBlack(board, x1, y1)) {
                    return false;
                }
            }
        }

        // Offsets -1 to -3 must read empty, black, then non-black, so the whole line is
        // (non-black) B _ X B B _ B (non-black).
        for (int i = 1; i <= 3; i++) {
            int x1 = x - i * xd;
            int y1 = y - i * yd;
            if (i == 1) {
                if (!isNil(board, x1, y1)) {
                    return false;
                }
            } else if (i == 2) {
                if (!isBlack(board, x1, y1)) {
                    return false;
                }
            } else if (i == 3) {
                if (isBlack(board, x1, y1)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 判断特殊四四禁手3
     * 点左侧第1~5个点依次为：黑、黑、空、黑、非黑
     * 点右侧第1~3个点依次为：空、黑、非黑
     */
    private boolean isSpecialFourFour_3(byte[][] board, int x, int y, int[] dir) {
        int xd = dir[0];
        int yd = dir[1];

        // Mirror of isSpecialFourFour_2: offsets -1 to -5 read B B _ B and then a non-black cell.
        for (int i = 1; i <= 5; i++) {
            int x1 = x - i * xd;
            int y1 = y - i * yd;
            if (i == 1 || i == 2 || i == 4) {
                if (!isBlack(board, x1, y1)) {
                    return false;
                }
            } else if (i == 3) {
                if (!isNil(board, x1, y1)) {
                    return false;
                }
            } else if (i == 5) {
                if (isBlack(board, x1, y1)) {
                    return false;
                }
            }
        }

        // Offsets 1 to 3 must read empty, black, then non-black.
        for (int i = 1; i <= 3; i++) {
            int x1 = x + i * xd;
            int y1 = y + i * yd;
            if (i == 1) {
                if (!isNil(board, x1, y1)) {
                    return false;
                }
            } else if (i == 2) {
                if (!isBlack(board, x1, y1)) {
                    return false;
                }
            } else if (i == 3) {
                if (isBlack(board, x1, y1)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 判断包含落子点的连续四子是否构成有效的四
     * 两端不能为黑子，不能同时为白子，被白子或边界挡住的一侧另一端需满足额外条件
     */
    private boolean isLiveFour(byte[][] board, int x, int y, int[] dir) {
        int xd = dir[0];
        int yd = dir[1];

        // 依次检查包含落子点的四个窗口
        for (int i = -3; i <= 0; i++) {
            boolean isConsecutiveBlackFour = true;

            // 检测四个连续的黑子
            for (int j = 0; j <= 3; j++) {
                int x1 = x + (i + j) * xd;
                int y1 = y + (i + j) * yd;

                if (!((x1 == x && y1 == y) || (isInBounds(x1, y1) && isBlack(board, x1, y1)))) {
                    isConsecutiveBlackFour = false;
                    break;
                }
            }

            if (isConsecutiveBlackFour) {
                // Example with endX1 white: the four is kept only if endX2 is empty and the cell
                // beyond endX2 is not black, so that filling endX2 gives exactly five.
                int endX1 = x + (i - 1) * xd;
                int endY1 = y + (i - 1) * yd;
                int endX2 = x + (i + 4) * xd;
                int endY2 = y + (i + 4) * yd;

                // At least one end must be on the board; an end blocked by white needs the other
                // end to be empty and not followed by black, so that the
                // four can still reach exactly five.
                if ((isInBounds(endX1, endY1) || isInBounds(endX2, endY2))
                        && !isBlack(board, endX1, endY1) && !isBlack(board, endX2, endY2)
                        && !(isWhite(board, endX1, endY1) && isWhite(board, endX2, endY2))
                        && !(isWhite(board, endX1, endY1) && isBlack(board, endX2 + xd, endY2 + yd))
                        && !(isWhite(board, endX2, endY2) && isBlack(board, endX1 - xd, endY1 - yd))
                        && !(isWhite(board, endX1, endY1) && !isNil(board, endX2, endY2))
                        && !(isWhite(board, endX2, endY2) && !isNil(board, endX1, endY1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断跳四（五格内为四个黑子加一个空位，两端外侧不能有黑子）
     */
    private boolean isJumpFour(byte[][] board, int x, int y, int[] dir) {
        int xd = dir[0];
        int yd = dir[1];

        // 依次检查包含落子点的五个窗口
        for (int i = -4; i <= 0; i++) {
            // Five windows of five cells, offsets i to i+4; apart from the placed point, the other
            // four cells must be three black and exactly one empty.
            boolean isJumpBlackFour = true;

            // 逐点检查，判断五格内是否为四个黑子加一个空位
            int nilCount = 0;
            for (int j = 0; j <= 4; j++) {
                int x1 = x + (i + j) * xd;
                int y1 = y + (i + j) * yd;
                if ((x1 == x && y1 == y)) {
                    continue;
                } else {
                    // A white or off-board cell in the window rules it out; the loop breaks and
                    // the window is not used.
                    if (!isInBounds(x1, y1) || isWhite(board, x1, y1)) {
                        isJumpBlackFour = false;
                        break;
                    } else if (isNil(board, x1, y1)) {
                        nilCount++;
                        if (nilCount > 1) {
                            isJumpBlackFour = false;
                            break;
                        }
                    }
                }
            }

            if (isJumpBlackFour && nilCount == 1) {
                // 两端外侧不能有黑子
                int endX1 = x + (i - 1) * xd;
                int endY1 = y + (i - 1) * yd;
                int endX2 = x + (i + 5) * xd;
                int endY2 = y + (i + 5) * yd;

                if (isBlack(board, endX1, endY1) || isBlack(board, endX2, endY2)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 检查除指定方向外，其他方向上是否形成黑棋五子连珠
     */
    private boolean hasFiveConsecutiveBlack(byte[][] board, int x, int y, int[] excludeDir) {
        // Passing {0, 0} excludes no direction, because every entry in directions has a nonzero
        // component.
        for (int[] dir : directions) {
            if (!(dir[0] == excludeDir[0] && dir[1] == excludeDir[1])) {
                int count = countConsecutive(board, x, y, 1, dir);
                // An exact count of 5 is needed, so a longer run in another direction is not
                // reported as five.
                if (count == 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 计算所有方向上最长的连续棋子数
     */
    private int countConsecutive(byte[][] board, int x, int y, int player) {
        // Starts at 1 for the point itself, so an isolated stone yields 1.
        int maxCount = 1; // 从当前落子开始计数

        for (int[] dir : directions) {
            maxCount = Math.max(maxCount, countConsecutive(board, x, y, player, dir));
        }

        return maxCount;
    }

    /**
     * 计算指定方向上的连续棋子数
     */
    private int countConsecutive(byte[][] board, int x, int y, int player, int[] dir) {
        // (x, y) counts as one whatever it holds; for example, two matching stones on one side and
        // one on the other give 1 + 2 + 1 = 4.
        int count = 1;

        // 计算正方向上的连续棋子数
        count += countInDirection(board, x, y, player, dir[0], dir[1]);

        // 计算负方向上的连续棋子数
        count += countInDirection(board, x, y, player, -dir[0], -dir[1]);

        return count;
    }

    /**
     * 在给定方向上统计连续的棋子数
     */
    private int countInDirection(byte[][] board, int x, int y, int player, int dx, int dy) {
        int count = 0;
        // The walk starts one step away so the starting cell is never counted twice.
        x += dx;
        y += dy;

        // The walk stops at the first off-board cell or the first cell not equal to player, so
        // gaps end the run.
        while (isInBounds(x, y) && board[x][y] == player) {
            count++;
            x += dx;
            y += dy;
        }

        return count;
    }

    /**
     * 检查点是否在棋盘边界内
     */
    private boolean isInBounds(int x, int y) {
        // Both axes are checked against borderSize, which keeps every probe inside a square board.
        return x >= 0 && y >= 0 && x < borderSize && y < borderSize;
    }

    /**
     * 检查点是否在棋盘内且为黑色
     */
    private boolean isBlack(byte[][] board, int x, int y) {
        // The bounds check comes first, so callers can probe cells past the edge and get false
        // instead of an exception.
        return isInBounds(x, y) && board[x][y] == 1;
    }

    /**
     * 检查点是否在棋盘内且为白色
     */
    private boolean isWhite(byte[][] board, int x, int y) {
        return isInBounds(x, y) && board[x][y] == -1;
    }

    /**
     * 检查点是否在棋盘内且为空
     */
    private boolean isNil(byte[][] board, int x, int y) {
        return isInBounds(x, y) && board[x][y] == 0;
    }
}
