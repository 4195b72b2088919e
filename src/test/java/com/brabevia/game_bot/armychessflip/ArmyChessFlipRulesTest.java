/*
 * Unit tests of the army chess flip rules, run directly on ArmyChessFlipExtraInfo boards with no
 * bot or database. The board helper places face-up pieces on an otherwise empty 12-row by 5-column
 * grid. Each test then checks validateCommand (the boolean picks the side, true for black),
 * applies moves with addCommand and reads the result with judge or undo. Commands are either f
 * plus a column and a row to flip, or two column-row pairs to move, with letters in either case.
 */
package com.brabevia.game_bot.armychessflip;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.armychessflip.enums.ArmyChessFlipResult;
import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipExtraInfo;
import com.brabevia.game_bot.armychessflip.models.ArmyChessInfo;
import com.brabevia.game_bot.armychessflip.models.StepModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Road, rail, capture and end rules of the army chess flip board: columns a-e by rows a-l; rails on
 * columns a and e (rows b-k) and rows b, f, g, k; camps at b/d columns of rows c, e, h, j and c of d, i.
 */
class ArmyChessFlipRulesTest {

    /** A board with only the given pieces (column, row, value), all face up, black to move. */
    private static ArmyChessFlipExtraInfo board(int... pieces) {
        // The starting layout is replaced below, so only the side to move and the empty lists of
        // dead pieces matter.
        ArmyChessFlipExtraInfo extra = ArmyChessFlipExtraInfo.empty();
        List<List<ArmyChessInfo>> points = new ArrayList<>();
        for (int row = 0; row < 12; row++) {
            points.add(new ArrayList<>(Arrays.asList(new ArmyChessInfo[5])));
        }
        // Arguments come in threes; the row picks the list and the column picks the slot, so (0,
        // 1, 6) puts a 6 at column a, row b.
        for (int i = 0; i < pieces.length; i += 3) {
            ArmyChessInfo piece = ArmyChessInfo.init(pieces[i + 2]);
            piece.setFlip(true);
            points.get(pieces[i + 1]).set(pieces[i], piece);
        }
        extra.setPoints(points);
        return extra;
    }

    @Test
    void stepsAndFlipsParse() {
        // Parsed regardless of case: column a, row a to column e, row l gives from x 0 and to x 4,
        // y 11.
        StepModel step = StepModel.of("aAeL");
        assertThat(step.getFrom().getX()).isZero();
        assertThat(step.getTo().getX()).isEqualTo(4);
        assertThat(step.getTo().getY()).isEqualTo(11);
        // Column f is off the five-column board, and row m is past row l.
        assertThat(StepModel.isParsable("fafb")).isFalse();
        assertThat(StepModel.isParsable("aaam")).isFalse();
        ArmyChessFlipExtraInfo extra = ArmyChessFlipExtraInfo.empty();
        extra.addCommand("faa", true);
        // After black's flip the cell at row a, column a is face up, so red cannot flip the same
        // cell again.
        assertThat(extra.getPoints().get(0).get(0).isFlip()).isTrue();
        assertThat(extra.validateCommand("faa", false)).isFalse();
        assertThat(extra.validateCommand("fbc", false)).isFalse(); // a camp starts empty
    }

    @Test
    void onTheRoadAPieceStepsOneCellOrDiagonallyIntoACamp() {
        // Black 6s at column a, rows a and b, and a red 6 at column d, row l.
        ArmyChessFlipExtraInfo extra = board(0, 0, 6, 0, 1, 6, 3, 11, -6);
        assertThat(extra.validateCommand("aaba", true)).isTrue();
        // Row a is no rail and b-b is not a camp, so neither a diagonal step nor a two-cell step
        // is allowed; only the diagonal into the camp at column b, row c passes.
        assertThat(extra.validateCommand("aabb", true)).isFalse();
        assertThat(extra.validateCommand("abbc", true)).isTrue();
        assertThat(extra.validateCommand("aaca", true)).isFalse();
        assertThat(extra.validateCommand("dldk", true)).isFalse(); // not black's piece
        // mines and flags never move
        assertThat(board(0, 0, 1).validateCommand("aaba", true)).isFalse();
        assertThat(board(0, 0, 12).validateCommand("aaba", true)).isFalse();
    }

    @Test
    void onTheRailPiecesRunStraightAndOnlyEngineersTurnCorners() {
        // A black 6 at column a, row b, and a black engineer, 3, at column e, row f.
        ArmyChessFlipExtraInfo extra = board(0, 1, 6, 4, 5, 3);
        assertThat(extra.validateCommand("abaf", true)).isTrue();
        assertThat(extra.validateCommand("abeb", true)).isTrue();
        // Getting to column e, row f from column a, row b needs a turn at a rail corner, which a 6
        // may not make.
        assertThat(extra.validateCommand("abef", true)).isFalse();
        // The engineer turns corners from the right rail column through row k to column a.
        assertThat(extra.validateCommand("efak", true)).isTrue();
        // off the rail even an engineer steps one cell
        assertThat(board(1, 0, 3).validateCommand("bada", true)).isFalse();
    }

    @Test
    void capturesFollowRankBombsMinesFlagsAndCamps() {
        // A black 9 takes a red 8 and stays on the target cell, column b, row a; with the values
        // swapped, the move is refused.
        ArmyChessFlipExtraInfo bigger = board(0, 0, 9, 1, 0, -8);
        bigger.addCommand("aaba", true);
        assertThat(bigger.getPoints().get(0).get(1).getValue()).isEqualTo(9);
        assertThat(board(0, 0, 8, 1, 0, -9).validateCommand("aaba", true)).isFalse();

        // Equal ranks remove both pieces, and each side's list of dead pieces gets one entry.
        ArmyChessFlipExtraInfo equal = board(0, 0, 8, 1, 0, -8);
        equal.addCommand("aaba", true);
        assertThat(equal.getPoints().get(0).get(1)).isNull();
        assertThat(equal.getBlackDies()).hasSize(1);
        assertThat(equal.getRedDies()).hasSize(1);

        // The bomb, 2, and the piece it meets both leave the board.
        ArmyChessFlipExtraInfo bomb = board(0, 0, 4, 1, 0, -2);
        bomb.addCommand("aaba", true);
        assertThat(bomb.getPoints().get(0).get(1)).isNull();

        // only an engineer clears a mine
        assertThat(board(0, 0, 11, 1, 0, -1).validateCommand("aaba", true)).isFalse();
        assertThat(board(0, 0, 3, 1, 0, -1).validateCommand("aaba", true)).isTrue();
        // the flag falls only after the other side's three mines
        ArmyChessFlipExtraInfo flag = board(0, 0, 4, 1, 0, -12);
        // With three red mines added to red's dead pieces, the black 4 may take the flag, and
        // judge then gives black the win.
        assertThat(flag.validateCommand("aaba", true)).isFalse();
        flag.getRedDies().addAll(List.of(ArmyChessInfo.init(-1), ArmyChessInfo.init(-1), ArmyChessInfo.init(-1)));
        assertThat(flag.validateCommand("aaba", true)).isTrue();
        flag.addCommand("aaba", true);
        assertThat(flag.judge()).isEqualTo(ArmyChessFlipResult.BLACK_WIN);
        // a piece in a camp can't be taken
        assertThat(board(0, 1, 11, 1, 2, -4).validateCommand("abbc", true)).isFalse();
    }

    @Test
    void theSideToMoveWithoutAMoveLosesAndThreeHundredStepsDraw() {
        // Red's only piece is the flag, which never moves, so with red to move red has no move.
        ArmyChessFlipExtraInfo stuck = board(0, 0, 11, 4, 11, -12);
        stuck.setCurrentPlayer(-1);
        assertThat(stuck.judge()).isEqualTo(ArmyChessFlipResult.BLACK_WIN);

        ArmyChessFlipExtraInfo limit = board(0, 0, 6, 4, 11, -6);
        // The 299 filler entries bring the count to one short of the limit; one more move makes
        // 300 and the game is drawn.
        limit.setCmdList(new ArrayList<>(Collections.nCopies(299, "faa")));
        assertThat(limit.judge()).isEqualTo(ArmyChessFlipResult.NOT_END);
        limit.addCommand("aaba", true);
        assertThat(limit.judge()).isEqualTo(ArmyChessFlipResult.EVEN);
    }

    @Test
    void railMovesStopAtAPieceInTheWay() {
        // The piece at column a, row d blocks the straight rail run from row b to row f.
        assertThat(board(0, 1, 6, 0, 3, 4).validateCommand("abaf", true)).isFalse();
        // The engineer is boxed in: column a is blocked at row d and row b is blocked at column b,
        // so no rail route reaches row f.
        assertThat(board(0, 1, 3, 0, 3, 4, 1, 1, 4).validateCommand("abaf", true)).isFalse();
    }

    @Test
    void redUndoingBeforeItsFirstCommandKeepsBlacksCommand() {
        ArmyChessFlipExtraInfo extra = ArmyChessFlipExtraInfo.empty();
        // Only black has moved, so red's undo has nothing of its own to take back and leaves
        // black's flip.
        extra.addCommand("faa", true);
        extra.undo(false);
        assertThat(extra.getCmdList()).containsExactly("faa");
    }
}
