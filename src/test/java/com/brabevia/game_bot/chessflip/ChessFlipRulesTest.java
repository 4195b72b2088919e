/*
 * Unit tests of the chess-flip rules, run directly on ChessFlipExtraInfo with no bot or database.
 * The board helper places face-up pieces on a grid of 4 rows (y a to d) by 8 columns (x 1 to 8),
 * indexed [y][x]. Tests check validateCommand for a side (true is black), apply moves with
 * addCommand, and then read judge, the lists of dead pieces, isCurrentTurn or the result of undo.
 * Flips are f plus a square, and moves are two squares, each a digit and then a letter.
 */
package com.brabevia.game_bot.chessflip;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.chessflip.enums.ChessFlipResult;
import com.brabevia.game_bot.chessflip.models.ChessFlipExtraInfo;
import com.brabevia.game_bot.chessflip.models.ChessInfo;
import com.brabevia.game_bot.chessflip.models.StepModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Flip, move, capture and end rules of the chess-flip board (x 1-8 by y a-d; black moves first). */
class ChessFlipRulesTest {

    /** A board with only the given pieces (x, y, value), all face up, black to move. */
    static ChessFlipExtraInfo board(int... pieces) {
        ChessFlipExtraInfo extra = ChessFlipExtraInfo.empty();
        List<List<ChessInfo>> points = new ArrayList<>();
        for (int y = 0; y < 4; y++) {
            points.add(new ArrayList<>(Arrays.asList(new ChessInfo[8])));
        }
        // The value is the third argument, and the second picks the row list: (1, 1, 4) puts a
        // black 4 at square 2b.
        for (int i = 0; i < pieces.length; i += 3) {
            ChessInfo piece = ChessInfo.init(pieces[i + 2]);
            piece.setFlip(true);
            points.get(pieces[i + 1]).set(pieces[i], piece);
        }
        extra.setPoints(points);
        return extra;
    }

    @Test
    void stepCommandsParseIntoFromAndTo() {
        // Squares are zero-based: 1A is x 0, y 0 and 2b is x 1, y 1, with letters read in either
        // case.
        StepModel step = StepModel.of("1A2b");
        assertThat(step.getFrom().getX()).isZero();
        assertThat(step.getFrom().getY()).isZero();
        assertThat(step.getTo().getX()).isEqualTo(1);
        assertThat(step.getTo().getY()).isEqualTo(1);
        // Column 9 and row e are off the board, and f1a has only three characters, so it is not a
        // move.
        assertThat(StepModel.isParsable("9a1a")).isFalse();
        assertThat(StepModel.isParsable("1e1a")).isFalse();
        assertThat(StepModel.isParsable("f1a")).isFalse();
    }

    @Test
    void aFlipTurnsAFaceDownPieceOnceAndPassesTheTurn() {
        ChessFlipExtraInfo extra = ChessFlipExtraInfo.empty();
        assertThat(extra.validateCommand("f3c", true)).isTrue();
        extra.addCommand("f3c", true);
        // Square 3c is points[2][2]; after the flip it is red's turn, and red cannot flip the same
        // cell again.
        assertThat(extra.getPoints().get(2).get(2).isFlip()).isTrue();
        assertThat(extra.isCurrentTurn(false)).isTrue();
        assertThat(extra.validateCommand("f3c", false)).isFalse();
        // a face-down piece does not move
        assertThat(extra.validateCommand("1a1b", true)).isFalse();
    }

    @Test
    void piecesMoveOneStepAlongARowOrColumnOfTheirOwnColour() {
        // A black 4 at 2b and a red 4 at 6c.
        ChessFlipExtraInfo extra = board(1, 1, 4, 5, 2, -4);
        assertThat(extra.validateCommand("2b2c", true)).isTrue();
        assertThat(extra.validateCommand("2b3b", true)).isTrue();
        assertThat(extra.validateCommand("2b3c", true)).isFalse();
        assertThat(extra.validateCommand("2b4b", true)).isFalse();
        // The piece at 6c is red, so black may not move it.
        assertThat(extra.validateCommand("6c6d", true)).isFalse();
        extra.addCommand("2b2c", true);
        // After the move, row c at x 1 holds the 4 and its old cell at row b is empty.
        assertThat(extra.getPoints().get(2).get(1).getValue()).isEqualTo(4);
        assertThat(extra.getPoints().get(1).get(1)).isNull();
    }

    @Test
    void capturesFollowRankWithSoldierOverGeneralAndCannonsJumpingOneScreen() {
        // black soldier beside red general, black general beside red soldier
        assertThat(board(0, 0, 1, 1, 0, -7).validateCommand("1a2a", true)).isTrue();
        // The soldier, 1, beats the general, 7, but not the other way round; otherwise a higher or
        // equal rank takes a lower one, so 4 beats 3 and 6 beats 6.
        assertThat(board(0, 0, 7, 1, 0, -1).validateCommand("1a2a", true)).isFalse();
        assertThat(board(0, 0, 4, 1, 0, -3).validateCommand("1a2a", true)).isTrue();
        assertThat(board(0, 0, 4, 1, 0, -6).validateCommand("1a2a", true)).isFalse();
        assertThat(board(0, 0, 6, 1, 0, -6).validateCommand("1a2a", true)).isTrue();
        // the cannon takes nothing next to it, anything over exactly one screen
        assertThat(board(0, 0, 2, 1, 0, -3).validateCommand("1a2a", true)).isFalse();
        // The black 5 at 2a is the one screen between the cannon at 1a and the red 7 at 3a.
        ChessFlipExtraInfo jump = board(0, 0, 2, 1, 0, 5, 2, 0, -7);
        assertThat(jump.validateCommand("1a3a", true)).isTrue();
        jump.addCommand("1a3a", true);
        assertThat(jump.getRedDies()).extracting(ChessInfo::getValue).containsExactly(-7);
        // Two screens, at 2a and 3a, block the jump to 4a.
        assertThat(board(0, 0, 2, 1, 0, 5, 2, 0, 5, 3, 0, -7).validateCommand("1a4a", true)).isFalse();
        ChessFlipExtraInfo faceDown = board(0, 0, 2, 1, 0, 5, 2, 0, 3);
        faceDown.getPoints().get(0).get(2).setFlip(false);
        // The target at 3a is turned face down, and the cannon may still take it even though its
        // value has the cannon's own sign.
        assertThat(faceDown.validateCommand("1a3a", true)).isTrue();
    }

    @Test
    void theGameEndsWhenTheSideToMoveIsStuckOrDrawsAtTheStepLimit() {
        ChessFlipExtraInfo extra = board(0, 0, 4, 1, 0, -1);
        assertThat(extra.judge()).isEqualTo(ChessFlipResult.NOT_END);
        // Black takes red's only piece, so red has nothing left to move and black wins.
        extra.addCommand("1a2a", true);
        assertThat(extra.judge()).isEqualTo(ChessFlipResult.BLACK_WIN);

        ChessFlipExtraInfo limit = board(0, 0, 4, 7, 3, -4);
        // The 199 filler entries plus one real move make 200, and the game is drawn at that count.
        limit.setCmdList(new ArrayList<>(Collections.nCopies(199, "f1a")));
        assertThat(limit.judge()).isEqualTo(ChessFlipResult.NOT_END);
        limit.addCommand("1a1b", true);
        assertThat(limit.judge()).isEqualTo(ChessFlipResult.EVEN);
    }

    @Test
    void undoReplaysTheGameWithoutTheMovesTakenBack() {
        ChessFlipExtraInfo extra = ChessFlipExtraInfo.empty();
        extra.addCommand("f1a", true);
        extra.addCommand("f2a", false);
        // Black's undo takes back red's flip as well as its own, and the game is replayed from the
        // start, so 1a is face down again and black is to move.
        extra.undo(true);
        assertThat(extra.getCmdList()).isEmpty();
        assertThat(extra.getPoints().get(0).get(0).isFlip()).isFalse();
        assertThat(extra.isCurrentTurn(true)).isTrue();
    }
}
