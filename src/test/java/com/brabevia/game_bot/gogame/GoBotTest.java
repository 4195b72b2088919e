/*
 * Drives the Go bot through the BoardGameBotTest helpers, which send chat messages and button
 * presses as named users and read back the bot's recorded replies. Two tests play in a group chat
 * and then confirm the outcome through GoGameService, GoScoreService or GoSchedulerJob. Before
 * each step they read chat(T, chat).size(), so the await helpers match only replies that came
 * after it. The third test sets up a corner position in a bare GoExtraInfo to check the
 * no-liberties rule without the bot.
 */
package com.brabevia.game_bot.gogame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BoardGameBotTest;
import com.brabevia.game_bot.gogame.model.GoExtraInfo;
import com.brabevia.game_bot.gogame.service.GoGameService;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.scheduler.GoSchedulerJob;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class GoBotTest extends BoardGameBotTest {

    private static final String T = "100000004:go-bot-token";
    private static final String BOT = "@go_game_bot";

    @Autowired
    private GoGameService gameService;
    @Autowired
    private GoScoreService scoreService;
    @Autowired
    private GoSchedulerJob schedulerJob;
    @Autowired
    private JdbcTemplate jdbc;

    private static String text(com.fasterxml.jackson.databind.JsonNode entry) {
        return entry.path("text").asText();
    }

    @Test
    void aGameCapturesRefusesASuicideAndEndsWhenOnePlayerResigns() {
        // The group chat gets the negative of id(21) and the players get positive ids, each test
        // using numbers of its own.
        long chat = -id(21), ann = id(31), bob = id(32);
        // With BLACK, Bob plays black and moves first while Ann plays white; the move loop, the
        // turn replies and Ann's white-game count all rely on this.
        startGame(T, chat, "/create_go_9x9" + BOT, "/join_go" + BOT, "/join_go^", ann, "Ann", bob, "Bob", "BLACK");
        // Read before the game ends, so the final assertion can expect exactly one more white game
        // for Ann.
        int whiteGames = scoreService.queryScoreInfo(ann).getWhiteTotalCount();
        // Each pair is Bob's black move and then Ann's white reply, and a null ends the last pair
        // early. Black d5, f5, e4 and e6 close all four liberties of white e5, so the seventh move
        // captures it.
        String[][] moves = {{"d5", "e5"}, {"f5", "a1"}, {"e4", "a2"}, {"e6", null}};
        int count = 0;
        for (String[] pair : moves) {
            for (int i = 0; i < 2 && pair[i] != null; i++) {
                // The waitFor lambda needs an effectively final copy of the running count.
                int done = ++count;
                assertEquals("photo", play(T, chat, i == 0 ? bob : ann, i == 0 ? "Bob" : "Ann", "go " + pair[i]).path("kind").asText());
                // Waits until the move is stored before sending the next one, so each move is
                // judged against the board the previous move left.
                waitFor(() -> moveCount(bob, chat) == done);
            }
        }
        // The capture has removed the white stone at e5 from the stored game.
        assertFalse(gameService.queryRunningByPlayerUserId(bob, chat).getExtraInfo().existCommand("e5"));
        // e5 is empty again but boxed in by four black stones, and a white stone there would
        // capture nothing, so it is refused. The upper-case move with the bot suffix also shows
        // that both forms are read.
        assertEquals("落子点已无气", text(play(T, chat, ann, "Ann", "GO E5" + BOT)));
        // Row 10 lies off a 9x9 board.
        assertEquals("落子不合法", text(play(T, chat, ann, "Ann", "go j10")));
        // Ann's refused moves did not pass the turn, so it is still white's turn and Bob is turned
        // away.
        assertEquals("当前为对手回合", text(play(T, chat, bob, "Bob", "go a9")));

        // Skips the replies already in the chat, so the awaits below match only what the
        // resignation produces.
        int skip = chat(T, chat).size();
        userSays(T, chat, ann, "Ann", "/game_over_go" + BOT);
        // The command answers with a button whose callback data starts with /game_over_go^, and
        // Ann presses it.
        press(T, chat, ann, "Ann", awaitButton(T, chat, skip, "/game_over_go^"));
        awaitText(T, chat, skip, "白棋手动结束了本局游戏");
        // The finished game leaves the running games, and the test waits for that before it reads
        // the score.
        waitFor(() -> gameService.queryRunningByPlayerUserId(bob, chat) == null);
        assertEquals(whiteGames + 1, scoreService.queryScoreInfo(ann).getWhiteTotalCount());
    }

    @Test
    void theRuleAndTheExpiryJobAnswer() {
        long chat = -id(22), ann = id(33), bob = id(34);
        // The rule text, asked for before any game exists, shows the GO D16 move form.
        assertTrue(text(play(T, chat, ann, "Ann", "/rule_go" + BOT)).contains("GO D16"));
        startGame(T, chat, "/create_go_7x7" + BOT, "/join_go" + BOT, "/join_go^", ann, "Ann", bob, "Bob", "WHITE");
        Long id = gameService.queryRunningByPlayerUserId(ann, chat).getId();
        int skip = chat(T, chat).size();
        // Backdates the game's last change by 301 seconds, so one call to scanExpiredGames treats
        // it as idle for too long without the test having to wait.
        jdbc.update("UPDATE go_games SET modify_time = ? WHERE id = ?", System.currentTimeMillis() - 301_000L, id);
        schedulerJob.scanExpiredGames();
        // Ann holds black here and no move has been made, so the timeout reply names black.
        awaitText(T, chat, skip, "(黑棋超时)");
    }

    /**
     * Adds up the stored black and white moves of the player's running game in this chat; the move
     * loop polls it to learn when the latest move has been saved.
     */
    private int moveCount(long userId, long chat) {
        GoExtraInfo info = gameService.queryRunningByPlayerUserId(userId, chat).getExtraInfo();
        return info.getBlackCommands().size() + info.getWhiteCommands().size();
    }

    @Test
    void aStoneWithoutLibertiesIsRefusedUnlessItCaptures() {
        // A bare 9x9 board with no bot or database: black a3, b2 and c1 surround the white pair a2
        // and b1 in the a1 corner. The boolean of addCommand and canPut is true for black.
        GoExtraInfo info = GoExtraInfo.empty(9);
        for (String black : new String[]{"a3", "b2", "c1"}) {
            info.addCommand(black, true);
        }
        info.addCommand("a2", false);
        info.addCommand("b1", false);
        // A white stone at a1 would join a2 and b1 into a group with no liberty left and would
        // capture nothing, so it is refused.
        assertFalse(info.canPut("a1", false));
        // A black stone at a1 has no liberty of its own, but it takes the last liberty of both
        // white stones, so it is allowed.
        assertTrue(info.canPut("a1", true));
        info.addCommand("a1", true);
        // Playing it removes both captured white stones and keeps the black one.
        assertFalse(info.existCommand("a2"));
        assertFalse(info.existCommand("b1"));
        assertTrue(info.existCommand("a1"));
    }
}
