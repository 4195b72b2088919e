/*
 * Checks Gomoku judging on 15x15 boards built by board, without the bot or database.
 * judge(ModeEnum) returns a GomokuResult for the position, and getAllForbiddenPoints lists the
 * empty points forbidden to black. The cases show FORBID mode applying black-only restrictions
 * that FREE mode leaves out.
 */
package com.brabevia.game_bot.gomoku;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabevia.game_bot.gomoku.enums.GomokuResult;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.models.GameExtraInfo;

import org.junit.jupiter.api.Test;

class GomokuRulesTest {

    /** Black and white moves in turn; the last black stone is the one judged. */
    private static GameExtraInfo board(String blacks, String whites) {
        // All black stones are added before any white one, each string in its own order.
        GameExtraInfo info = GameExtraInfo.empty(15);
        for (String black : blacks.split(" ")) {
            info.addCommand(black, true);
        }
        for (String white : whites.split(" ")) {
            info.addCommand(white, false);
        }
        return info;
    }

    @Test
    void fiveInARowWinsForEitherColour() {
        // d8 to h8 is five in a row; putting j8 in place of h8 leaves a gap, and the game goes on.
        assertEquals(GomokuResult.BLACK_WIN, board("d8 e8 f8 g8 h8", "a1 a3 a5 a7").judge(ModeEnum.FREE));
        assertEquals(GomokuResult.NOT_END, board("d8 e8 f8 g8 j8", "a1 a3 a5 a7").judge(ModeEnum.FREE));
        // White's diagonal from c3 to g7 wins under FORBID too, while black's o-column stones sit
        // two rows apart and form nothing.
        GameExtraInfo white = board("o1 o3 o5 o7 o9", "c3 d4 e5 f6 g7");
        assertEquals(GomokuResult.WHITE_WIN, white.judge(ModeEnum.FORBID));
    }

    @Test
    void inForbidModeBlacksDoubleThreeAndOverlineLoseButNotInFreeMode() {
        // h8 completes both f8 g8 h8 and h6 h7 h8 as threes, which is forbidden for black only in
        // FORBID.
        GameExtraInfo doubleThree = board("f8 g8 h6 h7 h8", "a1 a3 a5 a7");
        assertEquals(GomokuResult.FORBIDDEN, doubleThree.judge(ModeEnum.FORBID));
        assertEquals(GomokuResult.NOT_END, doubleThree.judge(ModeEnum.FREE));

        // f8, added last, fills the gap and makes six in a row from b8 to g8: forbidden under
        // FORBID, a win under FREE.
        GameExtraInfo overline = board("b8 c8 d8 e8 g8 f8", "a1 a3 a5 a7 a9");
        assertEquals(GomokuResult.FORBIDDEN, overline.judge(ModeEnum.FORBID));
        assertEquals(GomokuResult.BLACK_WIN, overline.judge(ModeEnum.FREE));
    }

    @Test
    void theForbiddenPointsShownToBlackAreTheEmptyDoubleThreePoint() {
        // With h8 left out, it is the first forbidden point listed.
        assertEquals("H8", board("f8 g8 h6 h7", "a1 a3 a5 a7").getAllForbiddenPoints().get(0).formCommand().toUpperCase());
    }

    @Test
    void anExactFiveWinsOverAForbiddenShapeAndADeadFourIsNoFour() {
        // h8 makes five from d8 to h8 while also joining h6 h7 h8 and f6 g7 h8 as threes, and the
        // exact five outranks the double three.
        GameExtraInfo fiveAndDoubleThree = board("d8 e8 f8 g8 h6 h7 f6 g7 h8", "a1 a3 a5 a7 a9 a11 a13 a15");
        assertEquals(GomokuResult.BLACK_WIN, fiveAndDoubleThree.judge(ModeEnum.FORBID));
        // h11 and the board's edge shut the h column four, so only the row's four counts
        GameExtraInfo deadFourAndFour = board("e12 f12 g12 h13 h14 h15 h12", "h11 a1 a3 a5 a7 a9");
        // So h12 makes one four rather than two, and FORBID lets the game go on.
        assertEquals(GomokuResult.NOT_END, deadFourAndFour.judge(ModeEnum.FORBID));
    }
}
