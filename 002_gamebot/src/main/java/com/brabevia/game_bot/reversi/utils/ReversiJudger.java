/*
 * Applies reversi rules to a square byte grid where 1 is black, -1 is white and 0 is empty.
 * validate tests a move, reverse plays it, and the scan methods run validate over empty cells.
 * checkWinner combines these checks with countBlackAndWhite to settle a result. Bounds come from
 * boardSize and not from the array, so boardSize must equal the grid's side length before any
 * call.
 */
package com.brabevia.game_bot.reversi.utils;

import com.brabevia.game_bot.reversi.enums.ReversiResult;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.tuple.Pair;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReversiJudger {

  private int boardSize;

  /**
   * Eight step offsets, four orthogonal and four diagonal, walked by validate and reverse.
   */
  private static final int[][] directions = new int[][]{
      {1, 0},
      {-1, 0},
      {0, 1},
      {0, -1},
      {1, 1},
      {-1, -1},
      {-1, 1},
      {1, -1},
  };

  /**
   * Only 1 and -1 are copied, so any other number stays an empty cell; a list longer than
   * boardSize in either axis throws ArrayIndexOutOfBoundsException.
   */
  public byte[][] fromList(List<List<Integer>> listArray) {
    byte[][] panel = new byte[boardSize][boardSize];
    for (int i = 0; i < listArray.size(); i++) {
      for (int j = 0; j < listArray.get(i).size(); j++) {
        byte b = listArray.get(i).get(j).byteValue();
        if (b == -1 || b == 1) {
          panel[i][j] = b;
        }
      }
    }
    return panel;
  }

  /**
   * Writes into the caller's existing lists in place with set, so each row list must already hold
   * as many entries as the grid row.
   */
  public void assignFromPanel(byte[][] panel, List<List<Integer>> listArray) {
    for (int i = 0; i < panel.length; i++) {
      for (int j = 0; j < panel[i].length; j++) {
        listArray.get(i).set(j, (int) panel[i][j]);
      }
    }
  }

  /**
   * A board with empty cells ends early only if one colour is absent or neither side can move, and
   * otherwise returns NOT_END. A full or blocked board is settled by counting: 34 black to 30
   * white gives BLACK_WIN, and 32 each gives EVEN.
   */
  public ReversiResult checkWinner(byte[][] board) {
    if (!isFull(board)) {
      if (isAllBlack(board)) {
        return ReversiResult.BLACK_WIN;
      }
      if (isAllWhite(board)) {
        return ReversiResult.WHITE_WIN;
      }
      if (hasAvailablePoints(board, true) || hasAvailablePoints(board, false)) {
        return ReversiResult.NOT_END;
      }
    }
    Pair<Integer, Integer> countPair = countBlackAndWhite(board);
    int blackCount = countPair.getKey();
    int whiteCount = countPair.getValue();
    if (blackCount > whiteCount) {
      return ReversiResult.BLACK_WIN;
    }
    if (blackCount < whiteCount) {
      return ReversiResult.WHITE_WIN;
    }
    return ReversiResult.EVEN;
  }


  public boolean isFull(byte[][] board) {
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if (board[i][j] == 0) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Tests only for the absence of -1, so empty cells are ignored and a board with no stones at all
   * also passes.
   */
  public boolean isAllBlack(byte[][] board) {
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if (board[i][j] == -1) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean isAllWhite(byte[][] board) {
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if (board[i][j] == 1) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Key is the count of 1 cells (black) and value the count of -1 cells (white); empty cells count
   * toward neither.
   */
  public Pair<Integer, Integer> countBlackAndWhite(byte[][] board) {
    int blackCount = 0;
    int whiteCount = 0;
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        if (board[i][j] == 1) {
          blackCount++;
        } else if (board[i][j] == -1) {
          whiteCount++;
        }
      }
    }
    return Pair.of(blackCount, whiteCount);
  }

  /**
   * Returns at the first empty cell that validate accepts; empty cells are filtered here because
   * validate does not check that the target is empty.
   */
  public boolean hasAvailablePoints(byte[][] panel, boolean isBlack) {
    boolean flag = false;
    for (int i = 0; i < panel.length; i++) {
      for (int j = 0; j < panel[i].length; j++) {
        if (panel[i][j] == 0) {
          if (validate(panel, i, j, isBlack)) {
            flag = true;
            return flag;
          }
        }
      }
    }
    return flag;
  }

  /**
   * A move is legal when some direction starts with opponent stones and the cell just past that
   * run holds the mover's stone. Example: black at (3,2), white at (3,3), black at (3,4).
   * Direction {0,1} stops the run at (3,3), finds 1 at (3,4), and returns true.
   */
  public boolean validate(byte[][] panel, int x, int y, boolean isBlack) {
    byte currentVal = isBlack ? (byte) 1 : (byte) -1;
    byte reverseVal = (byte) -currentVal;
    for (int[] direction : directions) {
      int xd = direction[0];
      int yd = direction[1];
      int nextX = x + xd;
      int nextY = y + yd;
      if (isInBounds(nextX, nextY)
          && panel[nextX][nextY] == reverseVal
      ) {
        while (isInBounds(nextX + xd, nextY + yd) && panel[nextX + xd][nextY + yd] == reverseVal) {
          nextX = nextX + xd;
          nextY = nextY + yd;
        }
        if (isInBounds(nextX + xd, nextY + yd) && panel[nextX + xd][nextY + yd] == currentVal) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Places the stone before flipping and never calls validate, so an illegal move still places a
   * stone and flips nothing.
   */
  public void reverse(byte[][] panel, int x, int y, boolean isBlack) {
    byte currentVal = isBlack ? (byte) 1 : (byte) -1;
    byte reverseVal = (byte) -currentVal;
    panel[x][y] = currentVal;
    for (int[] direction : directions) {
      int xd = direction[0];
      int yd = direction[1];
      int nextX = x + xd;
      int nextY = y + yd;
      if (isInBounds(nextX, nextY)
          && panel[nextX][nextY] == reverseVal
      ) {
        // With white at offsets 1 and 2 and black at offset 3, length ends at 2 and exactly those
        // two cells flip.
        int length = 1;
        while (isInBounds(nextX + xd, nextY + yd) && panel[nextX + xd][nextY + yd] == reverseVal) {
          nextX = nextX + xd;
          nextY = nextY + yd;
          length++;
        }
        if (isInBounds(nextX + xd, nextY + yd) && panel[nextX + xd][nextY + yd] == currentVal) {
          for (int i = 1; i <= length; i++) {
            panel[x + i * xd][y + i * yd] = currentVal;
          }
        }
      }
    }
  }

  private boolean isInBounds(int x, int y) {
    return x >= 0 && y >= 0 && x < boardSize && y < boardSize;
  }

  private boolean isBlack(byte[][] boards, int x, int y) {
    return isInBounds(x, y) && boards[x][y] == 1;
  }

  private boolean isWhite(byte[][] boards, int x, int y) {
    return isInBounds(x, y) && boards[x][y] == -1;
  }

  private boolean isNil(byte[][] boards, int x, int y) {
    return isInBounds(x, y) && boards[x][y] == 0;
  }

  /**
   * Collects every legal empty cell in row-major order as (row, column) pairs; an empty list means
   * the side has no move and must pass.
   */
  public List<Pair<Integer, Integer>> generateAllAvailablePoints(byte[][] panel, boolean isBlack) {
    List<Pair<Integer, Integer>> ret = new ArrayList<>();
    for (int i = 0; i < panel.length; i++) {
      for (int j = 0; j < panel[i].length; j++) {
        if (panel[i][j] == 0) {
          if (validate(panel, i, j, isBlack)) {
            ret.add(Pair.of(i, j));
          }
        }
      }
    }
    return ret;
  }
}
