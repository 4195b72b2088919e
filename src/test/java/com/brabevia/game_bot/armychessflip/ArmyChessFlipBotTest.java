/*
 * Integration tests that drive the army chess flip bot through a chat, by posting user messages
 * and button presses and then waiting for the bot's replies. The start helper walks a game through
 * creation, joining, picking the waiting game and choosing a colour, and hands the running game to
 * each test. The tests then play moves, rewrite the stored board through the mapper to reach an
 * end position quickly, and check the results and scores the services read back. Each test uses
 * its own group and user ids, so the games never meet. The skip counts mark how many chat messages
 * already exist, so each await only looks at later replies.
 */
package com.brabevia.game_bot.armychessflip;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.armychessflip.dao.ArmyChessFlipGameMapper;
import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipExtraInfo;
import com.brabevia.game_bot.armychessflip.models.ArmyChessFlipScoreModel;
import com.brabevia.game_bot.armychessflip.models.ArmyChessInfo;
import com.brabevia.game_bot.armychessflip.models.ChessFlipGameModel;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipGameService;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
import com.brabevia.game_bot.scheduler.ArmyChessFlipSchedulerJob;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The army chess flip bot through the stand-in: users 11000101.., groups -11000101.. */
class ArmyChessFlipBotTest extends BotIntegrationTest {

    /**
     * Every userSays, userPresses and await call passes this token, which sends the update to this
     * bot and reads back this bot's replies.
     */
    static final String TOKEN = "100000006:army-chessflip-bot-token";

    @Autowired
    ArmyChessFlipGameService gameService;
    @Autowired
    ArmyChessFlipScoreService scoreService;
    @Autowired
    ArmyChessFlipGameMapper gameMapper;
    @Autowired
    ArmyChessFlipSchedulerJob schedulerJob;

    /** Creator a and joiner b (who takes black and moves first) start a game in the group; returns it. */
    private ChessFlipGameModel start(long group, long a, long b) {
        userSays(TOKEN, group, a, "jqa" + a, "/create_jq");
        awaitText(TOKEN, group, 0, "游戏创建成功");
        // Counted after the creation reply, so the join replies that follow are searched from
        // here.
        int skip = chat(TOKEN, group).size();
        userSays(TOKEN, group, b, "jqb" + b, "/join_jq");
        JsonNode pick = awaitText(TOKEN, group, skip, "请从下面等待玩家中选择");
        // The waiting game is looked up by its creator and group, because its id is needed inside
        // the callback data of the pick button.
        long gameId = gameService.queryWaitByUserId(a, group).getId();
        // Button data has the form command^gameId^userId, so the press is tied to this game and to
        // the joiner who presses it.
        userPresses(TOKEN, group, pick.get("message_id").asLong(), b, "jqb" + b, "/join_jq^" + gameId + "^" + b);
        JsonNode choose = awaitText(TOKEN, group, skip, "请加入者选择想持有的棋子颜色");
        // The joiner takes black, so in every test the joiner b moves first and creator a plays
        // red.
        userPresses(TOKEN, group, choose.get("message_id").asLong(), b, "jqb" + b, "/choose^" + gameId + "^BLACK^" + b);
        JsonNode board = awaitText(TOKEN, group, skip, "正式开始");
        assertThat(board.get("photo_size").asInt()).isPositive();
        // Once the game starts it is found as a running game by either player; here the creator's
        // id is used.
        return gameService.queryRunningByPlayerUserId(a, group);
    }

    /** The game's result once its ending transaction committed (the end texts go out before the commit). */
    private String result(long gameId) {
        // Polls until the ending has been stored, then reads it once more for the return value.
        waitFor(() -> gameService.queryById(gameId).getResult() != null);
        return gameService.queryById(gameId).getResult();
    }

    @Test
    void wholeGameFlipMoveCaptureAndEndUpdateBothScores() {
        long group = -11000101L, red = 11000101L, black = 11000102L;
        ChessFlipGameModel game = start(group, red, black);
        // Scores are read before the game ends, so the asserts below check changes rather than
        // absolute values.
        ArmyChessFlipScoreModel black0 = scoreService.queryScoreInfo(black);
        ArmyChessFlipScoreModel red0 = scoreService.queryScoreInfo(red);

        int skip = chat(TOKEN, group).size();
        // Red sends a flip while it is black's turn, which must only earn the not-your-turn reply.
        userSays(TOKEN, group, red, "jqa" + red, "faa");
        awaitText(TOKEN, group, skip, "当前为对手回合");
        // Black flips the cell in column a, row a; the reply is a new board photo.
        userSays(TOKEN, group, black, "jqb" + black, "faa");
        await(TOKEN, group, skip, e -> e.has("photo_size"));
        // Reset after the photo, so the next await cannot match an earlier reply.
        skip = chat(TOKEN, group).size();
        // The same cell is already face up, so red's flip is refused as illegal.
        userSays(TOKEN, group, red, "jqa" + red, "faa");
        awaitText(TOKEN, group, skip, "落子不合法");

        // the last position: black's commander above red's last piece, black to move
        ArmyChessFlipExtraInfo extra = gameService.queryById(game.getId()).getExtraInfo();
        // The stored board is rebuilt as 12 rows of 5 columns, indexed [row][column] and starting
        // all empty.
        List<List<ArmyChessInfo>> points = new ArrayList<>();
        for (int row = 0; row < 12; row++) {
            points.add(new ArrayList<>(Arrays.asList(new ArmyChessInfo[5])));
        }
        // Column a, row b holds black's 11 and column a, row c holds red's -4; positive values are
        // black and negative values are red.
        points.get(1).set(0, ArmyChessInfo.init(11));
        points.get(2).set(0, ArmyChessInfo.init(-4));
        points.forEach(row -> row.stream().filter(p -> p != null).forEach(p -> p.setFlip(true)));
        extra.setPoints(points);
        // Sets black to move (the rules tests use -1 for red).
        extra.setCurrentPlayer(1);
        // Written straight to the database with a fresh timestamp, so the bot reloads this
        // position on the next command.
        gameMapper.updateExtraInfo(game.getId(), extra.toJson(), System.currentTimeMillis());
        // Black moves from column a, row b down to row c and takes red's last piece, which ends
        // the game.
        userSays(TOKEN, group, black, "jqb" + black, "abac");
        awaitText(TOKEN, group, skip, "本局游戏结束，黑棋获胜");

        assertThat(result(game.getId())).isEqualTo("BLACK_WIN");
        ArmyChessFlipScoreModel blackScore = scoreService.queryScoreInfo(black);
        ArmyChessFlipScoreModel redScore = scoreService.queryScoreInfo(red);
        // The winner gains score and a black win, and the loser loses score and gains one game
        // played as red.
        assertThat(blackScore.getScore()).isGreaterThan(black0.getScore());
        assertThat(blackScore.getBlackWinCount()).isEqualTo(black0.getBlackWinCount() + 1);
        assertThat(redScore.getScore()).isLessThan(red0.getScore());
        assertThat(redScore.getRedTotalCount()).isEqualTo(red0.getRedTotalCount() + 1);
    }

    @Test
    void undoDrawResignAndTheOtherCommands() {
        long group = -11000102L, red = 11000103L, black = 11000104L;
        ChessFlipGameModel game = start(group, red, black);
        int skip = chat(TOKEN, group).size();
        // Black flips column b, row b, so the game has one command to take back.
        userSays(TOKEN, group, black, "jqb" + black, "fbb");
        await(TOKEN, group, skip, e -> e.has("photo_size"));

        userSays(TOKEN, group, black, "jqb" + black, "/undo_jq");
        JsonNode ask = awaitText(TOKEN, group, skip, "对手触发了悔棋指令");
        skip = chat(TOKEN, group).size();
        // Red confirms black's undo, which empties the command list again.
        userPresses(TOKEN, group, ask.get("message_id").asLong(), red, "jqa" + red, "/undo_jq^" + game.getId() + "^确认^" + red);
        await(TOKEN, group, skip, e -> e.has("photo_size"));
        // the board is sent inside the undo's transaction: wait for its commit
        waitFor(() -> gameService.queryById(game.getId()).getExtraInfo().getCmdList().isEmpty());
        assertThat(gameService.queryById(game.getId()).getExtraInfo().getCmdList()).isEmpty();

        // Red asks the opponent to hurry; the reply must mention black's username.
        userSays(TOKEN, group, red, "jqa" + red, "/hurry_jq");
        awaitText(TOKEN, group, skip, "@jqb" + black + " 快点吧");
        userSays(TOKEN, group, red, "jqa" + red, "/profile_jq");
        awaitText(TOKEN, group, skip, "您的 ArmyChessFlip 战绩");
        userSays(TOKEN, group, red, "jqa" + red, "/rank_jq");
        awaitText(TOKEN, group, skip, "军棋翻翻棋全球排行榜");
        userSays(TOKEN, group, red, "jqa" + red, "/rule_jq");
        awaitText(TOKEN, group, skip, "行走路线");
        skip = chat(TOKEN, group).size();
        // Resends the current board as a photo.
        userSays(TOKEN, group, red, "jqa" + red, "/re_jq");
        await(TOKEN, group, skip, e -> e.has("photo_size"));

        userSays(TOKEN, group, red, "jqa" + red, "/game_over_jq");
        JsonNode sure = awaitText(TOKEN, group, skip, "确定结束游戏");
        // Red confirms ending the game, which counts as a loss for the side that ended it, so
        // black wins.
        userPresses(TOKEN, group, sure.get("message_id").asLong(), red, "jqa" + red, "/game_over_jq^" + game.getId() + "^确认^" + red);
        awaitText(TOKEN, group, skip, "红棋手动结束了本局游戏");
        assertThat(result(game.getId())).isEqualTo("BLACK_WIN");

        // A second game in a fresh group, so its awaits can start from message 0.
        ChessFlipGameModel even = start(-11000103L, 11000105L, 11000106L);
        userSays(TOKEN, -11000103L, 11000105L, "jqa11000105", "/even_jq");
        JsonNode offer = awaitText(TOKEN, -11000103L, 0, "对手触发了求和指令");
        // The joiner accepts the creator's draw offer, which ends the game as a draw.
        userPresses(TOKEN, -11000103L, offer.get("message_id").asLong(), 11000106L, "jqb11000106",
                "/even_jq^" + even.getId() + "^确认^" + 11000106L);
        awaitText(TOKEN, -11000103L, 0, "(平局)");
    }

    @Test
    void privateTipGreetingAndExpiryJob() throws Exception {
        long user = 11000110L, group = -11000105L;
        // In a private chat the chat id equals the user id, and the bot only answers with a tip to
        // join a group.
        userSays(TOKEN, user, user, "jqp", "faa");
        awaitText(TOKEN, user, 0, "MilitaryChess Bot，请加入群组后再进行操作");

        // Adding the bot to a group makes it post its greeting.
        botAdded(TOKEN, group, user);
        awaitText(TOKEN, group, 0, "军棋翻翻棋游戏 Bot");

        // a waiting game idle for six minutes ends; a running one is lost by the side to move
        userSays(TOKEN, group, user, "jqe", "/create_jq");
        awaitText(TOKEN, group, 0, "游戏创建成功");
        ChessFlipGameModel waiting = gameService.queryWaitByUserId(user, group);
        // Six minutes back from now, which is past the idle limit for both the waiting and the
        // running game.
        long old = System.currentTimeMillis() - 6 * 60 * 1000;
        gameMapper.updateExtraInfo(waiting.getId(), waiting.getExtraInfo().toJson(), old);
        ChessFlipGameModel running = start(-11000106L, 11000111L, 11000112L);
        gameMapper.updateExtraInfo(running.getId(), running.getExtraInfo().toJson(), old);
        schedulerJob.scanExpiredGames(); // @Async: runs on the pool
        // The running game was still on its first turn, so black, the side to move, is the one
        // that timed out.
        awaitText(TOKEN, -11000106L, 0, "(黑棋超时)");
        assertThat(result(running.getId())).isEqualTo("BLACK_EXPIRED");
        assertThat(result(waiting.getId())).isEqualTo("WAIT_EXPIRED");
    }
}
