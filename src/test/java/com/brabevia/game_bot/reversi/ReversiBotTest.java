/*
 * Tests the reversi bot end to end through the chat harness inherited from BoardGameBotTest, and
 * tests the board rules of ReversiExtraInfo and the score models of five board games directly. The
 * chat tests start a game between two users, send moves as chat text, wait for the bot's photo
 * reply, and then poll ReversiGameService until the stored game shows the move. Each move must be
 * fully processed before the next one is sent. The scoring and rule tests call the services and
 * ReversiExtraInfo without any chat.
 */
package com.brabevia.game_bot.reversi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BoardGameBotTest;
import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipScoreModel;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
import com.brabevia.game_bot.chessflip.models.ChessFlipScoreModel;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
import com.brabevia.game_bot.gogame.model.GoScoreModel;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.models.GomokuScoreModel;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.reversi.enums.ReversiResult;
import com.brabevia.game_bot.reversi.models.ReversiExtraInfo;
import com.brabevia.game_bot.reversi.models.ReversiScoreModel;
import com.brabevia.game_bot.reversi.service.ReversiGameService;
import com.brabevia.game_bot.reversi.service.ReversiScoreService;
import com.brabevia.game_bot.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.telegram.telegrambots.meta.api.objects.User;

class ReversiBotTest extends BoardGameBotTest {

    /**
     * Passed first to every harness call so that the messages reach this bot.
     */
    private static final String T = "100000003:reversi-bot-token";
    /**
     * Appended to each command, so the bot sees commands such as "/create_hb@reversi_game_bot".
     */
    private static final String BOT = "@reversi_game_bot";

    @Autowired
    private ReversiGameService gameService;
    @Autowired
    private ReversiScoreService scoreService;
    @Autowired
    private ChessFlipScoreService chessFlipScoreService;
    @Autowired
    private GomokuScoreService gomokuScoreService;
    @Autowired
    private GoScoreService goScoreService;
    @Autowired
    private ArmyChessFlipScoreService armyScoreService;
    @Autowired
    private UserService userService;

    @Test
    void aSixBySixGameIsPlayedToItsEndWithPassesAndScoresBoth() {
        // The chat id is negated because Telegram group chat ids are negative.
        long chat = -id(11), ann = id(21), bob = id(22);
        // The "_6x6" create command makes a 6x6 board, which matches the mirror built with
        // empty(6) below; Ann moves when the mirror reports black's turn.
        startGame(T, chat, "/create_hb_6x6" + BOT, "/join_hb" + BOT, "/join_hb^", ann, "Ann", bob, "Bob", "WHITE");
        // Ann's black game count is read before the game, so the last assertion checks an increase
        // of exactly one whatever earlier tests stored.
        int blackGames = scoreService.queryScoreInfo(ann).getBlackTotalCount();
        // The corner "1a" encloses nothing on the opening board, so the bot refuses it.
        assertEquals("落子不合法", play(T, chat, ann, "Ann", "1a").path("text").asText());
        assertEquals("落子提示已开启", play(T, chat, bob, "Bob", "/hint_hb" + BOT).path("text").asText());

        // a mirror of the board picks each legal move; the bot must accept every one of them
        ReversiExtraInfo mirror = ReversiExtraInfo.empty(6);
        ReversiResult result = ReversiResult.NOT_END;
        while (result == ReversiResult.NOT_END) {
            boolean black = mirror.isCurrentTurn(true);
            // The move text is the right value plus one followed by the letter for the left value,
            // so Pair (2, 3) becomes "4c".
            Pair<Integer, Integer> point = mirror.generateAllAvailablePoints().get(0);
            String move = (point.getRight() + 1) + String.valueOf((char) ('a' + point.getLeft()));
            // This is the size the stored command list must reach once the bot has applied this
            // move.
            int moves = mirror.getCmdList().size() + 1;
            // Chat entries that already exist are skipped, so the awaits below only see replies to
            // this move.
            int skip = chat(T, chat).size();
            userSays(T, chat, black ? ann : bob, black ? "Ann" : "Bob", move);
            await(T, chat, skip, e -> "photo".equals(e.path("kind").asText()));
            mirror.addCommand(move, black);
            result = mirror.judge();
            if (result == ReversiResult.NOT_END) {
                // judgeToNextUser keeps the turn with the mover when the opponent has no move, so
                // the loop plays passes the same way the bot does.
                mirror.judgeToNextUser();
                // Polling here keeps the next move from racing the bot. It runs only while the
                // game goes on, because a finished game is no longer returned as running.
                waitFor(() -> gameService.queryRunningByPlayerUserId(ann, chat).getExtraInfo().getCmdList().size() == moves);
            }
        }
        waitFor(() -> gameService.queryRunningByPlayerUserId(ann, chat) == null);
        // The search starts at entry 0, and the end message must begin with the two players'
        // mentions in this order.
        assertTrue(awaitText(T, chat, 0, "本局游戏结束").path("text").asText().startsWith("@ann \u2160 @bob"));
        assertEquals(blackGames + 1, scoreService.queryScoreInfo(ann).getBlackTotalCount());
    }

    @Test
    void undoIsAskedOfTheOpponentAndRestoresTheBoard() {
        long chat = -id(12), ann = id(23), bob = id(24);
        // Without a size suffix the board is 8x8, as the comparison with empty(8) below relies on.
        startGame(T, chat, "/create_hb" + BOT, "/join_hb" + BOT, "/join_hb^", ann, "Ann", bob, "Bob", "WHITE");
        play(T, chat, ann, "Ann", "4c");
        int skip = chat(T, chat).size();
        userSays(T, chat, ann, "Ann", "/undo_hb" + BOT);
        // The undo request arrives as a button whose callback starts with "/undo_hb^", and the
        // opponent is the one who presses it.
        String undo = awaitButton(T, chat, skip, "/undo_hb^");
        press(T, chat, bob, "Bob", undo);
        await(T, chat, skip, e -> "photo".equals(e.path("kind").asText()));
        // The undo is done once the stored command list is back at 4 entries; after that, the
        // stones must equal a fresh 8x8 board.
        waitFor(() -> gameService.queryRunningByPlayerUserId(ann, chat).getExtraInfo().getCmdList().size() == 4);
        assertEquals(ReversiExtraInfo.empty(8).getPoints(), gameService.queryRunningByPlayerUserId(ann, chat).getExtraInfo().getPoints());
    }

    /**
     * In each board game A wins two games, against B and then C, whose score models were both
     * loaded before the first ended: A's stored score and black win and game counts take both wins.
     */
    @Test
    void twoGamesOfOnePlayerEndingTogetherBothCountInEveryBoardGame() {
        long a = id(25), b = id(26), c = id(27);
        // Every user gets a name and a score row in all five games before any model is loaded.
        for (long user : new long[] {a, b, c}) {
            // the rank commands show the names of ranked players
            userService.initUser(new User(user, "U" + user, false));
            scoreService.saveScoreInfo(user);
            chessFlipScoreService.saveScoreInfo(user);
            gomokuScoreService.saveScoreInfo(user);
            goScoreService.saveScoreInfo(user);
            armyScoreService.saveScoreInfo(user);
        }
        // Two separate loads of A's score are taken before either win, so the second winTo starts
        // from a copy that does not yet show the first win.
        ReversiScoreModel hb = scoreService.queryScoreInfo(a), hbStale = scoreService.queryScoreInfo(a);
        hb.winTo(scoreService.queryScoreInfo(b), true, a);
        hbStale.winTo(scoreService.queryScoreInfo(c), true, a);
        ChessFlipScoreModel cf = chessFlipScoreService.queryScoreInfo(a), cfStale = chessFlipScoreService.queryScoreInfo(a);
        cf.winTo(chessFlipScoreService.queryScoreInfo(b), true, a);
        cfStale.winTo(chessFlipScoreService.queryScoreInfo(c), true, a);
        GomokuScoreModel wzq = gomokuScoreService.queryScoreInfo(a), wzqStale = gomokuScoreService.queryScoreInfo(a);
        wzq.winTo(gomokuScoreService.queryScoreInfo(b), ModeEnum.FREE, true, a);
        wzqStale.winTo(gomokuScoreService.queryScoreInfo(c), ModeEnum.FREE, true, a);
        GoScoreModel go = goScoreService.queryScoreInfo(a), goStale = goScoreService.queryScoreInfo(a);
        go.winTo(goScoreService.queryScoreInfo(b), true, a);
        goStale.winTo(goScoreService.queryScoreInfo(c), true, a);
        ArmyChessFlipScoreModel jq = armyScoreService.queryScoreInfo(a), jqStale = armyScoreService.queryScoreInfo(a);
        jq.winTo(armyScoreService.queryScoreInfo(b), true, a);
        jqStale.winTo(armyScoreService.queryScoreInfo(c), true, a);

        // a win is 2 points in reversi and both chess games; in gomoku and go 10 at equal scores,
        // then 9 at a gap of 10
        hb = scoreService.queryScoreInfo(a);
        cf = chessFlipScoreService.queryScoreInfo(a);
        wzq = gomokuScoreService.queryScoreInfo(a);
        go = goScoreService.queryScoreInfo(a);
        jq = armyScoreService.queryScoreInfo(a);
        // Each inner list is score, black wins, black games. 4 is 2 + 2, 19 is 10 + 9, and the
        // black counts reach 2 only if neither win was lost.
        assertEquals(List.of(List.of(4, 2, 2), List.of(4, 2, 2), List.of(19, 2, 2), List.of(19, 2, 2), List.of(4, 2, 2)),
                List.of(List.of(hb.getScore(), hb.getBlackWinCount(), hb.getBlackTotalCount()),
                        List.of(cf.getScore(), cf.getBlackWinCount(), cf.getBlackTotalCount()),
                        List.of(wzq.getScore(), wzq.getBlackWinCount(), wzq.getBlackTotalCount()),
                        List.of(go.getScore(), go.getBlackWinCount(), go.getBlackTotalCount()),
                        List.of(jq.getScore(), jq.getBlackWinCount(), jq.getBlackTotalCount())));
    }

    @Test
    void aMoveFlipsTheStonesItEnclosesAndAnIllegalOneIsRefused() {
        ReversiExtraInfo info = ReversiExtraInfo.empty(8);
        // As in the chat test, "1a" encloses nothing and is refused, while "4c" is legal for
        // black.
        assertFalse(info.validateCommand("1a", true));
        assertTrue(info.validateCommand("4c", true));
        // "4c" places black at row 3, column 2 and flips the white stone at row 3, column 3. The
        // 2-2 opening becomes 4 black to 1 white.
        info.addCommand("4c", true);
        assertEquals(1, info.getPoints().get(3).get(3));
        assertEquals(4, countOf(info, 1));
        assertEquals(1, countOf(info, -1));
    }

    @Test
    void aPlayerWhoseOpponentCannotMoveMovesAgain() {
        ReversiExtraInfo info = ReversiExtraInfo.empty(6);
        // The board is cleared except for black at the corner and white beside it.
        List<List<Integer>> points = new ArrayList<>();
        for (int row = 0; row < 6; row++) {
            points.add(new ArrayList<>(List.of(0, 0, 0, 0, 0, 0)));
        }
        points.get(0).set(0, 1);
        points.get(0).set(1, -1);
        info.setPoints(points);
        // White cannot enclose the corner stone, so the turn stays with black and false is
        // returned.
        assertFalse(info.judgeToNextUser());
        assertTrue(info.isCurrentTurn(true));
        // The game has not ended, because black can still play "1c" to enclose the white stone.
        assertEquals(ReversiResult.NOT_END, info.judge());
    }

    @Test
    void undoOnASmallBoardReplaysTheMovesOnABoardOfItsOwnSize() {
        ReversiExtraInfo info = ReversiExtraInfo.empty(6);
        // "3b" is row 2, column 1. Undoing it must rebuild the 6x6 start, not an 8x8 board.
        info.addCommand("3b", true);
        info.judgeToNextUser();
        info.undo(true);
        assertEquals(ReversiExtraInfo.empty(6).getPoints(), info.getPoints());
    }

    /**
     * Counts the cells holding one colour: 1 for black, -1 for white, with 0 for empty cells.
     */
    private static long countOf(ReversiExtraInfo info, int colour) {
        return info.getPoints().stream().flatMap(List::stream).filter(p -> p == colour).count();
    }
}
