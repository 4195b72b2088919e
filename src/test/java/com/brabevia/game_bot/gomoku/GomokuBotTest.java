/*
 * Plays Gomoku through the bot the way group members would, using the BoardGameBotTest helpers to
 * send messages and button presses as named users and to await the bot's recorded replies. Each
 * test takes its own chat and users. Before a step it reads chat(T, chat).size(), so later awaits
 * skip older replies. It then checks what was stored through GomokuGameService, GomokuScoreService
 * or the scheduler job. The tests cover free play to five, the RIF opening with its swap and
 * fifth-stone removal, undo and draw requests, the smaller commands, the language switch, the
 * greetings and the expiry job.
 */
package com.brabevia.game_bot.gomoku;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BoardGameBotTest;
import com.brabevia.game_bot.client.TelegramGomokuBotClient;
import com.brabevia.game_bot.gomoku.enums.GameStatus;
import com.brabevia.game_bot.gomoku.enums.ModeEnum;
import com.brabevia.game_bot.gomoku.models.GomokuGameModel;
import com.brabevia.game_bot.gomoku.models.GomokuScoreModel;
import com.brabevia.game_bot.gomoku.service.GomokuGameService;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.scheduler.GomokuSchedulerJob;
import com.brabevia.game_bot.sender.TelegramGomokuSender;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.chatmember.ChatMemberLeft;
import org.telegram.telegrambots.meta.api.objects.chatmember.ChatMemberMember;

class GomokuBotTest extends BoardGameBotTest {

    private static final String T = "100000002:gomoku-bot-token";
    private static final String BOT = "@gomoku_game_bot";

    @Autowired
    private GomokuGameService gameService;
    @Autowired
    private GomokuScoreService scoreService;
    @Autowired
    private GomokuSchedulerJob schedulerJob;
    @Autowired
    private JdbcTemplate jdbc;

    private static String text(JsonNode entry) {
        return entry.path("text").asText();
    }

    @Test
    void aFreeGameIsPlayedToFiveInARowRefusingIllegalMovesAndScoresBoth() {
        long chat = -id(1), ann = id(1), bob = id(2);
        // With BLACK, Bob plays black and moves first while Ann plays white.
        startGame(T, chat, "/create" + BOT, "/join" + BOT, "/join^", ann, "Ann", bob, "Bob", "BLACK");
        // Both players' scores are read before the game, so the final checks can expect exactly
        // one more of each.
        GomokuScoreModel black = scoreService.queryScoreInfo(bob);
        GomokuScoreModel white = scoreService.queryScoreInfo(ann);

        // Ann tries to move before black has played, so she is turned away.
        assertEquals("当前为对手回合", text(play(T, chat, ann, "Ann", "a1")));
        // A legal move is answered with a board photo.
        assertEquals("photo", play(T, chat, bob, "Bob", "h8").path("kind").asText());
        // The same point in upper case with the bot suffix is refused as occupied.
        assertEquals("目标坐标已被占用", text(play(T, chat, ann, "Ann", "H8" + BOT)));
        // Ann plays a1 to a4 while Bob answers h9, h10 and h11, which leaves Bob with h8 to h11
        // and the move.
        for (int i = 1; i <= 4; i++) {
            play(T, chat, ann, "Ann", "a" + i);
            if (i < 4) {
                play(T, chat, bob, "Bob", "h" + (8 + i));
            }
        }
        int skip = chat(T, chat).size();
        // h12 makes five in the h column, from h8 to h12.
        userSays(T, chat, bob, "Bob", "h12");
        // The win reply names both players, the winner first.
        assertTrue(text(awaitText(T, chat, skip, "黑棋获胜")).contains("@bob \u2160 @ann"));

        // Scores are checked only after the game has left the running games.
        waitFor(() -> gameService.queryRunningByPlayerUserId(bob, chat) == null);
        // The boolean picks the colour: true for Bob's black win in free mode, false for Ann's
        // white total.
        assertEquals(black.getWinCount(ModeEnum.FREE, true) + 1, scoreService.queryScoreInfo(bob).getWinCount(ModeEnum.FREE, true));
        assertEquals(white.getTotalCount(ModeEnum.FREE, false) + 1, scoreService.queryScoreInfo(ann).getTotalCount(ModeEnum.FREE, false));
    }

    @Test
    void theRifOpeningSwapsOnWhitesWordAndWhiteRemovesOneOfBlacksFifthStones() {
        long chat = -id(2), ann = id(3), bob = id(4);
        // forbid_rif starts the RIF opening, with Bob as black.
        startGame(T, chat, "/create_forbid_rif" + BOT, "/join" + BOT, "/join^", ann, "Ann", bob, "Bob", "BLACK");
        // The opening limits where stones may go: a1 is refused as black's first stone, while h8
        // is taken.
        assertEquals("落子不合法", text(play(T, chat, bob, "Bob", "a1")));
        play(T, chat, bob, "Bob", "h8");
        // h10, two points from h8, is refused as white's first stone, while the neighbouring h9 is
        // taken.
        assertEquals("落子不合法", text(play(T, chat, ann, "Ann", "h10")));
        play(T, chat, ann, "Ann", "h9");
        int skip = chat(T, chat).size();
        userSays(T, chat, bob, "Bob", "j10");
        // Black's third stone brings a swap button, and its callback data ends with the confirm
        // word and Ann's id, so only Ann may take it.
        String swap = awaitButton(T, chat, skip, "/switch^");
        assertTrue(swap.endsWith("^确认^" + ann));
        // Bob presses the button and gets the reply for a button that is not his.
        press(T, chat, bob, "Bob", swap);
        awaitText(T, chat, skip, "雨女无瓜");
        // Ann's press is answered with the confirm word, and the colours swap.
        press(T, chat, ann, "Ann", swap);
        await(T, chat, skip, e -> "callback_answer".equals(e.path("kind").asText()) && "确认".equals(text(e)));

        play(T, chat, bob, "Bob", "g7"); // Bob now plays white
        play(T, chat, ann, "Ann", "f6");
        skip = chat(T, chat).size();
        // Ann follows f6 with l12, so black has two fifth stones on the board and a removal button
        // appears.
        userSays(T, chat, ann, "Ann", "l12");
        String remove = awaitButton(T, chat, skip, "/remove^");
        // The button data is cut after its second ^ and given L12 and Bob's id, so white, now Bob,
        // removes the l12 stone.
        press(T, chat, bob, "Bob", remove.substring(0, remove.indexOf('^', "/remove^".length()) + 1) + "L12^" + bob);
        await(T, chat, skip, e -> "callback_answer".equals(e.path("kind").asText()) && "L12".equals(text(e)));

        // The opening ends only once the removal is stored, so the state is read after isOnStart
        // turns false.
        waitFor(() -> !gameService.queryRunningByPlayerUserId(ann, chat).getExtraInfo().isOnStart());
        GomokuGameModel game = gameService.queryRunningByPlayerUserId(ann, chat);
        // After the swap Ann holds black, only H8, J10 and F6 remain of her stones, and the turn
        // has passed to white.
        assertEquals(ann, game.getBlackUserId());
        assertEquals(List.of("H8", "J10", "F6"), game.getExtraInfo().getBlackCommands());
        assertFalse(game.getExtraInfo().isOnStart());
        assertTrue(game.getExtraInfo().isCurrentTurn(false));

        skip = chat(T, chat).size();
        // Bob, as white, ends the game through the confirmation button.
        userSays(T, chat, bob, "Bob", "/game_over" + BOT);
        String over = awaitButton(T, chat, skip, "/game_over^");
        press(T, chat, bob, "Bob", over);
        awaitText(T, chat, skip, "白棋手动结束了本局游戏");
    }

    @Test
    void undoAndDrawWaitForTheOpponentsButton() {
        long chat = -id(3), ann = id(5), bob = id(6);
        startGame(T, chat, "/create_13x13" + BOT, "/join" + BOT, "/join^", ann, "Ann", bob, "Bob", "BLACK");
        // On 13x13, m13 is the far corner; the n1 attempt below lies off the board.
        play(T, chat, bob, "Bob", "m13");
        assertEquals("落子不合法", text(play(T, chat, ann, "Ann", "n1")));
        play(T, chat, ann, "Ann", "a1");

        int skip = chat(T, chat).size();
        // Bob asks to take back a move, and the request is addressed to Ann.
        userSays(T, chat, bob, "Bob", "/undo" + BOT);
        String undo = awaitButton(T, chat, skip, "/undo^");
        assertTrue(text(awaitText(T, chat, skip, "悔棋")).startsWith("@ann "));
        // Bob's press on his own request is refused; only Ann's press carries it out.
        press(T, chat, bob, "Bob", undo);
        awaitText(T, chat, skip, "雨女无瓜");
        press(T, chat, ann, "Ann", undo);
        await(T, chat, skip, e -> "photo".equals(e.path("kind").asText()));
        // Both stones are gone, Bob's and Ann's reply, and black's undo count is 1.
        waitFor(() -> gameService.queryRunningByPlayerUserId(bob, chat).getExtraInfo().isEmpty());
        GomokuGameModel game = gameService.queryRunningByPlayerUserId(bob, chat);
        assertEquals(1, game.getExtraInfo().getBlackUndoTimes());

        skip = chat(T, chat).size();
        userSays(T, chat, ann, "Ann", "/even" + BOT);
        String even = awaitButton(T, chat, skip, "/even^");
        // Swapping the confirm word for the cancel word in the callback data declines the draw,
        // which deletes the request message.
        press(T, chat, bob, "Bob", even.replace("^确认^", "^取消^"));
        await(T, chat, skip, e -> "delete".equals(e.path("kind").asText()));
        skip = chat(T, chat).size();
        // A second request, this time confirmed, ends the game in a draw.
        userSays(T, chat, ann, "Ann", "/even" + BOT);
        press(T, chat, bob, "Bob", awaitButton(T, chat, skip, "/even^"));
        awaitText(T, chat, skip, "无人获胜！(平局)");
    }

    @Test
    void theSmallerCommandsAnswerInARunningGame() {
        long chat = -id(4), ann = id(7), bob = id(8);
        startGame(T, chat, "/create_forbid_19x19" + BOT, "/join" + BOT, "/join^", ann, "Ann", bob, "Bob", "WHITE");
        // With WHITE, Ann plays black and is to move, so Bob's hurry is addressed to her.
        assertTrue(text(play(T, chat, bob, "Bob", "/hurry" + BOT)).startsWith("@ann 快点吧"));
        assertEquals("已开启棋子序号显示", text(play(T, chat, ann, "Ann", "/show_number" + BOT)));
        assertEquals("棋盘颜色切换成功", text(play(T, chat, ann, "Ann", "/color" + BOT)));
        assertEquals("photo", play(T, chat, bob, "Bob", "/re" + BOT).path("kind").asText());
        assertTrue(text(play(T, chat, ann, "Ann", "/profile" + BOT)).contains("Gomoku"));
        // The rank list for forbid rules and the one for free rules carry different headings.
        assertTrue(text(play(T, chat, ann, "Ann", "/rank" + BOT)).contains("有禁手"));
        assertTrue(text(play(T, chat, ann, "Ann", "/rank_free" + BOT)).contains("无禁手"));

        int skip = chat(T, chat).size();
        userSays(T, chat, ann, "Ann", "/setlanguage" + BOT);
        // The language button's data carries the chat id and the en_US code; once Ann picks it,
        // later replies in this chat come in English, as Bob's turn refusal shows.
        press(T, chat, ann, "Ann", awaitButton(T, chat, skip, "/setlanguage^" + chat + "^en_US"));
        awaitText(T, chat, skip, "The group language is now English");
        assertEquals("It's your opponent's turn", text(play(T, chat, bob, "Bob", "a1")));
    }

    @Test
    void aPrivateChatGetsTheTipAndAGroupThatAddsTheBotTheGreeting() {
        long ann = id(9), chat = -id(5);
        // In a private chat the chat id is the user's own id, and /create there gets a tip naming
        // the bot.
        assertTrue(text(play(T, ann, ann, "Ann", "/create")).contains("Gomoku Bot"));

        // Builds the update Telegram sends when the bot's own membership changes, here from left
        // to member in a supergroup, and passes it straight to the registered client.
        Update update = new Update();
        ChatMemberUpdated added = new ChatMemberUpdated();
        Chat group = new Chat(chat, "supergroup");
        added.setChat(group);
        added.setFrom(new org.telegram.telegrambots.meta.api.objects.User(ann, "Ann", false));
        added.setOldChatMember(new ChatMemberLeft());
        added.setNewChatMember(new ChatMemberMember());
        update.setMyChatMember(added);
        ((TelegramGomokuBotClient) TelegramGomokuSender.telegramBotClient).onUpdateReceived(update);
        // The chat is new, so the greeting is awaited from the first reply.
        awaitText(T, chat, 0, "五子棋游戏 Bot");
    }

    @Test
    void theExpiryJobWarnsAnIdleGameThenEndsItAndClosesAStaleWaitingGame() {
        long chat = -id(6), ann = id(10), bob = id(11), cid = id(12);
        startGame(T, chat, "/create_17x17" + BOT, "/join" + BOT, "/join^", ann, "Ann", bob, "Bob", "BLACK");
        Long id = gameService.queryRunningByPlayerUserId(bob, chat).getId();
        int skip = chat(T, chat).size();
        // Cid, a third user, opens a waiting game in the same chat.
        userSays(T, chat, cid, "Cid", "/create" + BOT);
        awaitText(T, chat, skip, "创建成功");
        Long waiting = gameService.queryWaitByUserId(cid, chat).getId();

        // Backdated by 280 seconds, the running game is old enough for a warning but not to be
        // ended; the warning goes to Bob, who is black and to move.
        jdbc.update("UPDATE gomoku_games SET modify_time = ? WHERE id = ?", System.currentTimeMillis() - 280_000L, id);
        schedulerJob.scanExpiredGames();
        assertTrue(text(awaitText(T, chat, skip, "30秒")).startsWith("@bob "));

        // Both games are backdated 301 seconds. The running game then ends with white winning on
        // black's timeout and turns FINISHED, while the waiting game is closed with the result
        // WAIT_EXPIRED.
        jdbc.update("UPDATE gomoku_games SET modify_time = ? WHERE id IN (?, ?)", System.currentTimeMillis() - 301_000L, id, waiting);
        schedulerJob.scanExpiredGames();
        awaitText(T, chat, skip, "白棋获胜！(黑棋超时)");
        waitFor(() -> gameService.queryById(id).getStatus() == GameStatus.FINISHED);
        assertEquals("WAIT_EXPIRED", gameService.queryById(waiting).getResult());
    }
}
