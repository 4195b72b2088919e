package com.brabevia.game_bot.games.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * The bonus activities paid after a round, in a chat BaseActivity.canInvoke names: ten-and-a-half
 * (/10db) adds 5% of what the round paid to a winner with five small cards, and tells the chat.
 */
class PayoutActivitiesTest extends GroupRoundSupport {

    private static final long ACTIVITY_CHAT = -1001840463233L;
    private static final long A = 8000401L;
    private static final long B = 8000402L;

    @Test
    void aFiveSmallWinOfTenAndAHalfGetsTheFiveDragonBonus() throws Exception {
        // The round is opened in ACTIVITY_CHAT because the bonus is only paid in a chat the
        // activity names.
        playToChoose(ACTIVITY_CHAT, "/10db", "选择中", A, B);
        // five small cards against a banker who stands on ten
        deal(A, "pokers", "[\"A\",\"A\",\"A\",\"A\",\"2\"]");
        // The banker's hand is dealt under the chat id and the players' hands under their user
        // ids.
        deal(chat, "pokers", "[\"10\"]");
        act(A, "/sdb_game", "停牌");
        act(B, "/sdb_game", "停牌");
        end(A);

        assertEquals("WIN", row(A).get("result_status"));
        awaitText(MAIN, chat, 0, "五龙胜利彩金");
        BigInteger paid = new BigInteger((String) row(A).get("money_transfer"));
        // The bonus is 5% of the payout, cut down by integer division. For example, a payout of
        // 19999 gives a bonus of 999.
        BigInteger bonus = paid.divide(BigInteger.valueOf(20));
        // The expected cash is the start, less the 10000 stake, plus the payout and the bonus.
        assertEquals(new BigInteger(START_CASH).subtract(BigInteger.valueOf(10000)).add(paid).add(bonus).toString(), cash(A));
    }

    @Test
    void aFiveCardWinOfTwentyOneByAPlayerWhoDidNotOpenTheRoundGetsTheFiveDragonBonus() throws Exception {
        playToChoose(ACTIVITY_CHAT, "/21", "选择中", A, B);
        // the opener loses on 17 and the other player wins with five cards against a banker on 18
        deal(A, "pokersOne", "[\"10\",\"7\"]");
        deal(B, "pokersOne", "[\"2\",\"2\",\"2\",\"3\",\"3\"]");
        deal(chat, "pokersOne", "[\"8\"]");
        // With only a ten left in the pool, any banker draw is known: 8 + 10 makes the banker's
        // 18.
        jdbc.update("update game set extra_info = ? where uuid = ?", "{\"pokerPool\":[\"10\"]}", uuid);
        act(A, "/21_game", "停牌");
        act(B, "/21_game", "停牌");
        // Only entries after this point count, so the notice found comes from this settlement.
        int skip = chat(MAIN, chat).size();
        end(A);

        assertEquals("WIN", row(B).get("result_status"));
        awaitText(MAIN, chat, skip, "五龙胜利彩金");
    }
}
