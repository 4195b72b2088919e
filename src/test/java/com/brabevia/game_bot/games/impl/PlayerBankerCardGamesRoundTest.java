/*
 * Plays rounds of the player-against-player card games: two funded players open, stake, start,
 * press game buttons and end, then assertRound checks the settlement. Texas hold'em goes through
 * joinAndStart instead, with a minimum balance to join, and its turns are followed by polling each
 * player's stored status. One test sets the per-turn time-out to zero on the unwrapped DzGame
 * bean, so the scheduler folds the idle player.
 */
package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Games where the players play each other: the grab-the-bank games (first stake is the banker),
 * three-card brag and Texas hold'em with its join button, turns and turn time-outs.
 */
class PlayerBankerCardGamesRoundTest extends GroupRoundSupport {

    /**
     * These hide the base class ids, so name() returns the non-Ann name for both players.
     */
    private static final long A = 8000301L;
    private static final long B = 8000302L;

    @Autowired
    DzGame dzGame;

    /**
     * Each balance must match its stored outcome, the players' gains and losses must cancel the
     * house row, and no amount in the settled text may carry a second minus after its sign.
     */
    private void assertRound(String settled) {
        assertSettled(A);
        assertSettled(B);
        assertZeroSum(A, B);
        assertFalse(settled.contains("-$<del>") || settled.contains("-$-"), settled);
    }

    @Test
    void grabBankerNiuniuGuestDoublesThenBothDrawToFiveCards() throws Exception {
        playToChoose(-8000301L, "/qznn", "选择中", A, B);
        // The opener staked first and is the banker, so he may not double; the guest's double
        // lifts his stake from 10000 to 20000.
        assertEquals("庄家无法加倍", act(A, "/qznn_game", "双倍"));
        assertEquals("加倍成功", act(B, "/qznn_game", "双倍"));
        for (int i = 0; i < 3; i++) {
            act(A, "/qznn_game", "要牌");
            act(B, "/qznn_game", "要牌");
        }
        assertEquals("20000", row(B).get("bet_cash"));
        assertRound(end(A).path("text").asText());
    }

    @Test
    void grabBankerHoldemBothDrawTheirBoard() throws Exception {
        playToChoose(-8000302L, "/qzdz", "选择中", A, B);
        for (int i = 0; i < 3; i++) {
            act(A, "/qzdz_game", "要牌");
            act(B, "/qzdz_game", "要牌");
        }
        assertRound(end(A).path("text").asText());
    }

    @Test
    void grabBankerTenAndAHalfStandAndDraw() throws Exception {
        playToChoose(-8000303L, "/qzsdb", "选择中", A, B);
        assertTrue(act(A, "/qzsdb_game", "停牌").startsWith("停牌完成"));
        act(B, "/qzsdb_game", "要牌");
        act(B, "/qzsdb_game", "停牌");
        assertRound(end(A).path("text").asText());
    }

    @Test
    void threeCardBragRaiseIsShownAsMoney() throws Exception {
        playToChoose(-8000304L, "/zjh", "等待结算", A, B);
        for (int i = 0; i < 2; i++) {
            act(A, "/zjh_game", "要牌");
            act(B, "/zjh_game", "要牌");
        }
        // Doubling the 10000 stake gives 20000, which the game groups in fours as $2,0000.
        assertEquals("加注成功，当前押注总额为$2,0000", act(A, "/zjh_game", "加一倍"));
        assertRound(end(A).path("text").asText());
    }

    /**
     * Polls the player's stored JSON status, not the game table, for up to 300 × 50 ms, then
     * asserts so that a miss names the status.
     */
    private void awaitStatus(long userId, String status) throws InterruptedException {
        for (int i = 0; i < 300 && !String.valueOf(row(userId).get("extra_info")).contains("\"status\":\"" + status + "\""); i++) {
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(row(userId).get("extra_info")).contains("\"status\":\"" + status + "\""), status);
    }

    private void joinAndStart(long chatId) throws Exception {
        open(chatId);
        // With only 1000 the first join is refused with the minimum answer, and after the top-up
        // the same press succeeds. The last fund sets start to 5000000000, the baseline of later
        // balance checks.
        fund(A, "1000");
        fund(B, "5000000000");
        command(A, "/dzpk");
        press(A, "/join_game^" + uuid, "德州扑克最低入局资金为$20,0000,0000");
        fund(A, "5000000000");
        press(A, "/join_game^" + uuid, "加入成功");
        press(B, "/join_game^" + uuid, "加入成功");
        begin(A, "对局中");
    }

    @Test
    void texasHoldemJoinCheckThroughEveryStreetAndShowdown() throws Exception {
        joinAndStart(-8000305L);
        // the blind is 1% of the poorest balance
        assertEquals("50000000", row(A).get("bet_cash"));
        // Each street waits for the player's BETTING turn before checking, A then B.
        for (int street = 0; street < 4; street++) {
            awaitStatus(A, "BETTING");
            press(A, "/dz_game^Check^" + uuid, "过牌");
            awaitStatus(B, "BETTING");
            press(B, "/dz_game^Check^" + uuid, "过牌");
        }
        awaitStatus(A, "WAITING_END");
        awaitStatus(B, "WAITING_END");
        assertRound(end(A).path("text").asText());
    }

    @Test
    void texasHoldemRaiseKeyboardRaisesByNinetyPercent() throws Exception {
        joinAndStart(-8000307L);
        awaitStatus(A, "BETTING");
        int skip = chat(MAIN, chat).size();
        userPresses(MAIN, chat, messageId, A, "P" + A, "/dz_game^Raise^" + uuid);
        // Raise only opens a keyboard of fraction buttons, so wait for the 0.9 button before
        // pressing it.
        await(MAIN, chat, skip, e -> e.path("reply_markup").toString().contains("/dz_game^0.9^" + uuid));
        assertTrue(act(A, "/dz_game", "0.9").startsWith("加注成功"));
    }

    @Test
    void texasHoldemIdlePlayerIsFoldedByTheEventScheduler() throws Exception {
        DzGame game = AopTestUtils.getUltimateTargetObject(dzGame);
        Object timeout = ReflectionTestUtils.getField(game, "timeOutOfEachPlay");
        // A zero time-out lets the scheduler fold the player on turn; the finally restores the
        // value even if the start fails.
        ReflectionTestUtils.setField(game, "timeOutOfEachPlay", 0L);
        try {
            joinAndStart(-8000306L);
        } finally {
            ReflectionTestUtils.setField(game, "timeOutOfEachPlay", timeout);
        }
        awaitStatus(A, "GIVE_UP");
        awaitText(MAIN, chat, 0, "系统自动将你的操作判定为弃牌");
    }
}
