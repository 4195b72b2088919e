/*
 * Drives the chess-flip bot end to end through the Bot API stub: users post texts or press inline
 * buttons in a group, the test polls the stub's chat log for the bot's answers, and it checks the
 * game and score rows through the autowired services. start plays create, join and colour choice,
 * and returns the running game row. Before each action a test takes the log's size as skip, so an
 * await only matches answers that came after that action. To reach an ending or an expiry quickly,
 * some tests write a position or an older update time straight into the game row through
 * gameMapper.updateExtraInfo. Results commit after the end texts go out, so result and waitFor
 * poll the database.
 */
package com.brabevia.game_bot.chessflip;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.chessflip.dao.ChessFlipGameMapper;
import com.brabevia.game_bot.chessflip.models.ChessFlipExtraInfo;
import com.brabevia.game_bot.chessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.chessflip.models.ChessFlipScoreModel;
import com.brabevia.game_bot.chessflip.models.ChessInfo;
import com.brabevia.game_bot.chessflip.service.ChessFlipGameService;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
import com.brabevia.game_bot.scheduler.ChessFlipSchedulerJob;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The chess-flip bot through the stand-in: users 11000001.., groups -11000001.. */
public class ChessFlipBotTest extends BotIntegrationTest {

    static final String TOKEN = "100000005:chessflip-bot-token";

    @Autowired
    ChessFlipGameService gameService;
    @Autowired
    ChessFlipScoreService scoreService;
    @Autowired
    ChessFlipGameMapper gameMapper;
    @Autowired
    ChessFlipSchedulerJob schedulerJob;

    /** Creator a and joiner b (who takes black and moves first) start a game in the group; returns it. */
    private ChessFlipGameModel start(long group, long a, long b) {
        // Each test uses its own group, so the creation confirmation can be awaited from the start
        // of the log (skip 0).
        userSays(TOKEN, group, a, "cfa" + a, "/create_cf");
        awaitText(TOKEN, group, 0, "游戏创建成功");
        // Taken after the creation text, so the joiner's awaits below skip it.
        int skip = chat(TOKEN, group).size();
        userSays(TOKEN, group, b, "cfb" + b, "/join_cf");
        JsonNode pick = awaitText(TOKEN, group, skip, "请从下面等待玩家中选择");
        // The button data encodes the waiting game's id and the presser's user id, as in
        // /join_cf^<game>^<user>; the game is looked up by the creator a in this group.
        long gameId = gameService.queryWaitByUserId(a, group).getId();
        userPresses(TOKEN, group, pick.get("message_id").asLong(), b, "cfb" + b, "/join_cf^" + gameId + "^" + b);
        JsonNode choose = awaitText(TOKEN, group, skip, "请加入者选择想持有的棋子颜色");
        // The joiner picks BLACK; the tests then expect black to move first.
        assertThat(userPresses(TOKEN, group, choose.get("message_id").asLong(), b, "cfb" + b,
                "/choose^" + gameId + "^BLACK^" + b)).isNotNull();
        JsonNode board = awaitText(TOKEN, group, skip, "正式开始");
        // A positive photo_size shows the start message carried a board image.
        assertThat(board.get("photo_size").asInt()).isPositive();
        return gameService.queryRunningByPlayerUserId(a, group);
    }

    /** A board with only the given pieces (x, y, value), all face up. */
    private static List<List<ChessInfo>> board(int... pieces) {
        // Pieces come as (x, y, value) triples, so board(0, 0, 4, 1, 0, -1) gives two pieces: one
        // at (0, 0) with value 4 and one at (1, 0) with value -1.
        return ChessFlipRulesTest.board(pieces).getPoints();
    }

    /** The game's result once its ending transaction committed (the end texts go out before the commit). */
    private String result(long gameId) {
        // Polls for up to 5 s until the ending transaction's result is visible, then reads it
        // again.
        waitFor(() -> gameService.queryById(gameId).getResult() != null);
        return gameService.queryById(gameId).getResult();
    }

    /**
     * Counts the board images the bot sent to the group; the ending test compares this count
     * before and after the last move.
     */
    private int photos(long group) {
        int n = 0;
        for (JsonNode entry : chat(TOKEN, group)) {
            n += entry.has("photo_size") ? 1 : 0;
        }
        return n;
    }

    @Test
    void wholeGameFlipMoveCaptureAndEndUpdateBothScores() {
        // The user ids are fixed and the test database outlives a run, so scores are read before
        // the game and checked only as differences.
        long group = -11000001L, red = 11000001L, black = 11000002L;
        ChessFlipGameModel game = start(group, red, black);
        assertThat(game.getRedUserId()).isEqualTo(red);
        assertThat(game.getBlackUserId()).isEqualTo(black);
        ChessFlipScoreModel black0 = scoreService.queryScoreInfo(black);
        ChessFlipScoreModel red0 = scoreService.queryScoreInfo(red);

        int skip = chat(TOKEN, group).size();
        // Red speaks first while it is black's turn and gets the other side's-turn refusal;
        // black's move carries the bot's @ suffix and is answered with a new board photo.
        userSays(TOKEN, group, red, "cfa" + red, "f1a");
        awaitText(TOKEN, group, skip, "当前为对手回合");
        userSays(TOKEN, group, black, "cfb" + black, "f1a@chessflip_game_bot");
        await(TOKEN, group, skip, e -> e.has("photo_size"));
        skip = chat(TOKEN, group).size();
        // Red repeating the square black just flipped is refused as an illegal move.
        userSays(TOKEN, group, red, "cfa" + red, "f1a");
        awaitText(TOKEN, group, skip, "落子不合法");

        // the last position: black's chariot beside red's last piece, black to move
        ChessFlipExtraInfo extra = gameService.queryById(game.getId()).getExtraInfo();
        // Current player 1 gives black the move; the update time is set to now, so the expiry job
        // would not pick this game.
        extra.setPoints(board(0, 0, 4, 1, 0, -1));
        extra.setCurrentPlayer(1);
        gameMapper.updateExtraInfo(game.getId(), extra.toJson(), System.currentTimeMillis());
        // Exactly one more photo is expected, the final board sent with the win text.
        int before = photos(group);
        userSays(TOKEN, group, black, "cfb" + black, "1a2a");
        awaitText(TOKEN, group, skip, "本局游戏结束，黑棋获胜");
        assertThat(photos(group)).isEqualTo(before + 1);

        // the result is sent inside the game's transaction: wait for its commit
        waitFor(() -> scoreService.queryScoreInfo(black).getScore() != black0.getScore());
        ChessFlipScoreModel blackScore = scoreService.queryScoreInfo(black);
        ChessFlipScoreModel redScore = scoreService.queryScoreInfo(red);
        // A black win moves 2 points from red to black: if black had 10 and red 10, they end at 12
        // and 8.
        assertThat(blackScore.getScore()).isEqualTo(black0.getScore() + 2);
        assertThat(blackScore.getBlackWinCount()).isEqualTo(black0.getBlackWinCount() + 1);
        assertThat(redScore.getScore()).isEqualTo(red0.getScore() - 2);
        assertThat(redScore.getRedTotalCount()).isEqualTo(red0.getRedTotalCount() + 1);
        // After the ending, neither player has a running game in this group.
        assertThat(gameService.queryRunningByPlayerUserId(red, group)).isNull();
    }

    @Test
    void undoDrawAndResignWaitForTheRightUsersButton() {
        long group = -11000002L, red = 11000003L, black = 11000004L;
        ChessFlipGameModel game = start(group, red, black);
        int skip = chat(TOKEN, group).size();
        // Black flips once so there is a move to take back.
        userSays(TOKEN, group, black, "cfb" + black, "f2b");
        await(TOKEN, group, skip, e -> e.has("photo_size"));

        userSays(TOKEN, group, black, "cfb" + black, "/undo_cf");
        JsonNode ask = awaitText(TOKEN, group, skip, "对手触发了悔棋指令");
        // The confirm button's data names red, the one who must answer; black pressing it gets a
        // refusal and the undo does not happen.
        String undo = "/undo_cf^" + game.getId() + "^确认^" + red;
        userPresses(TOKEN, group, ask.get("message_id").asLong(), black, "cfb" + black, undo);
        awaitText(TOKEN, group, skip, "雨女无瓜");
        skip = chat(TOKEN, group).size();
        // Red's press undoes the move and redraws the board; the move list is then empty again.
        userPresses(TOKEN, group, ask.get("message_id").asLong(), red, "cfa" + red, undo);
        await(TOKEN, group, skip, e -> e.has("photo_size"));
        ChessFlipExtraInfo extra = gameService.queryById(game.getId()).getExtraInfo();
        assertThat(extra.getCmdList()).isEmpty();
        assertThat(extra.isCurrentTurn(true)).isTrue();

        // Red cancelling the draw offer only deletes the offer message; the game goes on running.
        userSays(TOKEN, group, black, "cfb" + black, "/even_cf");
        JsonNode offer = awaitText(TOKEN, group, skip, "对手触发了求和指令");
        userPresses(TOKEN, group, offer.get("message_id").asLong(), red, "cfa" + red, "/even_cf^" + game.getId() + "^取消^" + red);
        await(TOKEN, group, skip, e -> "delete".equals(e.path("kind").asText()) && e.get("message_id").equals(offer.get("message_id")));
        assertThat(gameService.queryRunningByPlayerUserId(red, group)).isNotNull();

        // Resigning needs the player's own confirmation press before the manual-end text goes out.
        userSays(TOKEN, group, red, "cfa" + red, "/game_over_cf");
        JsonNode sure = awaitText(TOKEN, group, skip, "确定结束游戏");
        userPresses(TOKEN, group, sure.get("message_id").asLong(), red, "cfa" + red, "/game_over_cf^" + game.getId() + "^确认^" + red);
        awaitText(TOKEN, group, skip, "红棋手动结束了本局游戏");
    }

    @Test
    void drawAcceptedEndsTheGameEven() {
        long group = -11000003L, red = 11000005L, black = 11000006L;
        ChessFlipGameModel game = start(group, red, black);
        int skip = chat(TOKEN, group).size();
        userSays(TOKEN, group, red, "cfa" + red, "/even_cf");
        JsonNode offer = awaitText(TOKEN, group, skip, "对手触发了求和指令");
        // Black confirms red's draw offer, and the game ends with the draw marker in its end text.
        userPresses(TOKEN, group, offer.get("message_id").asLong(), black, "cfb" + black, "/even_cf^" + game.getId() + "^确认^" + black);
        awaitText(TOKEN, group, skip, "(平局)");
    }

    @Test
    void hurryReColourProfileRankAndRule() {
        long group = -11000004L, red = 11000007L, black = 11000008L;
        start(group, red, black);
        int skip = chat(TOKEN, group).size();
        userSays(TOKEN, group, red, "cfa" + red, "/hurry_cf");
        // The hurry text mentions the opponent, black, by the username the stub derives from the
        // first name.
        awaitText(TOKEN, group, skip, "@cfb" + black + " 快点吧");
        userSays(TOKEN, group, red, "cfa" + red, "/re_cf");
        await(TOKEN, group, skip, e -> e.has("photo_size"));
        userSays(TOKEN, group, red, "cfa" + red, "/color_cf");
        awaitText(TOKEN, group, skip, "棋盘颜色切换成功");
        userSays(TOKEN, group, red, "cfa" + red, "/profile_cf");
        awaitText(TOKEN, group, skip, "您的 ChessFlip 战绩");
        userSays(TOKEN, group, red, "cfa" + red, "/rank_cf");
        awaitText(TOKEN, group, skip, "象棋翻翻棋全球排行榜");
        userSays(TOKEN, group, red, "cfa" + red, "/rule_cf");
        awaitText(TOKEN, group, skip, "棋子走法");
        // A user in no game of this group gets the not-joined reply to /re_cf.
        userSays(TOKEN, group, 11000009L, "cfc", "/re_cf");
        awaitText(TOKEN, group, skip, "您尚未加入任何一局游戏");
    }

    @Test
    void privateTipGreetingAndExpiryJob() throws Exception {
        long user = 11000010L, group = -11000005L;
        // In a private chat the bot answers any move with the hint to play in a group.
        userSays(TOKEN, user, user, "cfp", "f1a");
        awaitText(TOKEN, user, 0, "ChessFlip Bot，请加入群组后再进行操作");

        // The my_chat_member update of the bot joining makes it greet the group.
        botAdded(TOKEN, group, user);
        awaitText(TOKEN, group, 0, "象棋翻翻棋游戏 Bot");

        // a waiting game idle for six minutes ends; a running one is lost by the side to move
        userSays(TOKEN, group, user, "cfe", "/create_cf");
        awaitText(TOKEN, group, 0, "游戏创建成功");
        ChessFlipGameModel waiting = gameService.queryWaitByUserId(user, group);
        // Six minutes back is enough for both games to count as expired; the waiting game is in
        // one group and the running one in another.
        long old = System.currentTimeMillis() - 6 * 60 * 1000;
        gameMapper.updateExtraInfo(waiting.getId(), waiting.getExtraInfo().toJson(), old);
        ChessFlipGameModel running = start(-11000006L, 11000011L, 11000012L);
        gameMapper.updateExtraInfo(running.getId(), running.getExtraInfo().toJson(), old);
        // No move was made after start, so black is the side to move and the running game ends as
        // BLACK_EXPIRED; the waiting one ends as WAIT_EXPIRED.
        schedulerJob.scanExpiredGames(); // @Async: runs on the pool
        awaitText(TOKEN, -11000006L, 0, "(黑棋超时)");
        assertThat(result(running.getId())).isEqualTo("BLACK_EXPIRED");
        assertThat(result(waiting.getId())).isEqualTo("WAIT_EXPIRED");
    }
}
