/*
 * Checks the rules shared by all group rounds on real rounds: how stakes are taken or refused, the
 * quiet window before start, the limit on changing a choice, the refusal to end while someone has
 * not chosen, the refund sweep for rounds left unfinished, the /begin game picker and the format
 * of the banker's loss. Most tests play through the Bot API chat helpers, then read the game,
 * yc_game and account rows directly. The sweep runs by calling the scheduler job, and the format
 * test calls the game bean without a round.
 */
package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.models.BotAccountModel;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The rules every group round rests on (BaseGameOnGroup, the bet/start/choose/end handlers, /begin, refunds). */
class RoundFrameworkTest extends GroupRoundSupport {

    /**
     * Called directly so the sweep of unfinished rounds runs at once, not on its schedule.
     */
    @Autowired
    private SchedulerJob schedulerJob;

    @Autowired
    private TwelveSxGame twelveSxGame;

    /**
     * B holds 5000, so his 10000 stake is refused and his cash stays. A starts from 100000: 0.1
     * stakes 10000, the fixed 10000 brings the total to 20000, and cash falls to 80000.
     */
    @Test
    void stakesAreTakenAtOnceRefusedOnShortCashAndStartWaitsForQuiet() throws Exception {
        long chat = -7000201L;
        openWithPlayers(chat);
        jdbc.update("UPDATE account SET cash = '5000' WHERE user_id = ?", B);
        JsonNode game = post(chat, A, "/12sx");
        long mid = game.path("message_id").asLong();
        String uuid = uuidOf(game);

        assertEquals("余额不足，请通过签到获取资金后下注", answer(chat, mid, B, "/bet_money^10000^" + uuid));
        assertEquals("5000", cash(B));
        // 10% of the cash, then a fixed 1W on top: the answer reports the total, cash drops at once
        assertTrue(answer(chat, mid, A, "/bet_money^0.1^" + uuid).contains("$1,0000"));
        assertTrue(answer(chat, mid, A, "/bet_money^10000^" + uuid).contains("$2,0000"));
        assertEquals("80000", cash(A));
        assertEquals("20000", bet(uuid, A).get("bet_cash"));
        // the player list names Ann, who has no last name, without a "null"
        JsonNode listed = await(MAIN, chat, 0, e -> e.path("text").asText().contains("Ann"));
        assertFalse(listed.path("text").asText().contains("null"), listed.path("text").asText());
        // start only after 6 s without a new stake
        assertEquals("所有用户无操作6秒后才能开始游戏", answer(chat, mid, A, "/begin_game^" + uuid));
        // The status still reads WAIT, so the refused start left the round unopened.
        assertEquals("WAIT", jdbc.queryForObject("SELECT status FROM game WHERE uuid = ?", String.class, uuid));
        // the chat is busy while this round is open
        int skip = chat(MAIN, chat).size();
        // Any other game command in the same chat is turned away while the round is open.
        userSays(MAIN, chat, B, name(B), "/yxx");
        awaitText(MAIN, chat, skip, "当前已有游戏正在进行中");
    }

    @Test
    void aChoiceMayBeChangedThreeTimesAndEndWaitsForEveryChoice() throws Exception {
        long chat = -7000202L;
        JsonNode game = startRound(chat, "/12sx", "10000", A, B);
        long mid = game.path("message_id").asLong();
        String uuid = uuidOf(game);
        // This user never staked, so any choice of his is refused.
        assertEquals("您未参与到该游戏中，请先押注后再操作", answer(chat, mid, 7000003L, "/yc_animal^pig^" + uuid));
        // Three changes are accepted, the fourth is refused, and the stored choice stays the label
        // of the third animal.
        for (String animal : new String[]{"mouse", "cattle", "tiger"}) {
            press(chat, mid, A, "/yc_animal^" + animal + "^" + uuid);
        }
        assertEquals("选择最多只能更改3次，此次更改失败", answer(chat, mid, A, "/yc_animal^pig^" + uuid));
        assertEquals("虎", bet(uuid, A).get("choose"));
        // Clears the quiet window, so the refusal below comes only from Bob's missing choice.
        backdate(uuid);
        // Bob has not chosen yet and the minute is not over
        assertEquals("当前还有用户未做出选择，请等待用户选择或者选择阶段结束后结束游戏", answer(chat, mid, A, "/end_game^" + uuid));
    }

    @Test
    void unfinishedRoundsRefundStakesNotYetChosenToTheDeposit() throws Exception {
        // players of their own, so no other open round of theirs is settled by the same job
        long chooser = 7000011L;
        long idle = 7000012L;
        JsonNode game = startRound(-7000203L, "/12sx", "10000", chooser, idle);
        String uuid = uuidOf(game);
        press(-7000203L, game.path("message_id").asLong(), chooser, "/yc_animal^mouse^" + uuid);
        String depositChooser = deposit(chooser);
        String depositIdle = deposit(idle);
        // Ten minutes in the past, so the sweep treats the round as abandoned.
        jdbc.update("UPDATE game SET modify_time = modify_time - 600000 WHERE uuid = ?", uuid);

        schedulerJob.handleNotFinishedGame();
        awaitStatus(uuid, "FINISHED");

        // the chooser's stake is lost; the idle player's goes to his deposit, with a notice
        assertEquals("LOSE", bet(uuid, chooser).get("result_status"));
        // The chooser's deposit is unchanged, since his stake is settled as lost and not refunded.
        assertEquals(depositChooser, deposit(chooser));
        assertEquals("REVERT", bet(uuid, idle).get("result_status"));
        // The idle player's 10000 stake goes into deposit, not cash, and the notice arrives in his
        // private chat, whose id is his user id.
        assertEquals(Long.parseLong(depositIdle) + 10000, Long.parseLong(deposit(idle)));
        awaitText(MAIN, idle, 0, "现已退回 $1,0000 至您的存款");
    }

    /**
     * Deposit is a column of its own, apart from the cash the stakes are taken from.
     */
    private String deposit(long user) {
        return jdbc.queryForObject("SELECT deposit FROM account WHERE user_id = ?", String.class, user);
    }

    @Test
    void beginPickerStartsTheChosenGameInItsPlace() throws Exception {
        long chat = -7000204L;
        openWithPlayers(chat);
        userSays(MAIN, chat, A, name(A), "/begin");
        JsonNode picker = awaitText(MAIN, chat, 0, "游戏选择中");
        String choice = buttons(picker).stream().filter(b -> b.contains("/xy28")).findFirst().orElseThrow();
        String uuid = choice.split("\\^")[2];

        // Bob picks the game, not Ann who asked for the picker; the uuid in the picker button
        // becomes the new round's uuid.
        userPresses(MAIN, chat, picker.path("message_id").asLong(), B, name(B), choice);

        JsonNode game = await(MAIN, chat, 0, e -> buttons(e).contains("/begin_game^" + uuid));
        assertTrue(game.path("text").asText().contains("幸运28"));
        await(MAIN, chat, 0, e -> "delete".equals(e.path("kind").asText())
                && e.path("message_id").asLong() == picker.path("message_id").asLong());
        // The picked round is stored with its type, and its pre_start row is gone once it has
        // started.
        assertEquals("TWO_EIGHT", jdbc.queryForObject("SELECT type FROM game WHERE uuid = ?", String.class, uuid));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM pre_start WHERE uuid = ?", Integer.class, uuid));
    }

    @Test
    void theBankersLossIsShownWithASingleMinus() {
        // A banker 12345 down after four rounds with one win must show as -$1,2345, grouped in
        // fours with the minus before the dollar sign.
        BotAccountModel banker = new BotAccountModel();
        banker.setCash("-12345");
        banker.setTotalCount(4L);
        banker.setWinCount(1L);
        String shown = twelveSxGame.buildHostHistoryListInfo(banker, Locale.SIMPLIFIED_CHINESE);
        assertTrue(shown.contains("-$1,2345"), shown);
        assertFalse(shown.contains("$-"), shown);
    }
}
