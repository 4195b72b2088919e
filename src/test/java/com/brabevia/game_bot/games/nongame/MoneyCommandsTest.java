/*
 * The main bot's money commands are exercised end to end. Each test opens its chat, sets the
 * starting cash and deposit with money(), and sends commands through ask or reply, which wait for
 * a bot entry containing the expected localized text. It then reads accounts, users or the
 * money_transfer table to check what moved and what stayed. Every test uses its own user and group
 * ids.
 */
package com.brabevia.game_bot.games.nongame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The main bot's money commands from the program's start: deposit, withdraw, transfer, title and
 * the wealth and win rankings, in chats opened through the licence route.
 */
class MoneyCommandsTest extends MainBotTestBase {

    @Test
    void depositThenWithdrawMovesMoneyBetweenCashAndDeposit() throws Exception {
        long user = 6000011;
        open(user);
        money(user, "Dora", "50000", "0");

        // Depositing 30000 out of 50000 cash leaves 20000 cash and 30000 deposit.
        ask(user, user, "Dora", "/ck 30000", text(LanCode.CK_SUCCESS, MoneyUtils.formatMoney("30000")));
        assertEquals("20000", account(user).getCash());
        assertEquals("30000", account(user).getDeposit());

        // The success text carries the amount withdrawn, 10000, and the deposit left, 20000. Cash
        // goes from 20000 to 30000.
        ask(user, user, "Dora", "/qk 10000", text(LanCode.QK_SUCCESS, MoneyUtils.formatMoney("10000"), MoneyUtils.formatMoney("20000")));
        assertEquals("30000", account(user).getCash());
        assertEquals("20000", account(user).getDeposit());
    }

    @Test
    void depositAndWithdrawRefuseBelowTheMinimumAndBeyondTheBalance() throws Exception {
        long user = 6000012;
        open(user);
        money(user, "Eve", "15000", "12000");
        // The balance prompt, built with deposit 12000 and cash 15000, is the answer to every
        // malformed /ck below: no amount, 9999 (under 10000), or an extra argument.
        String balances = text(LanCode.CK_MESSAGE, MoneyUtils.formatMoney("12000"), MoneyUtils.formatMoney("15000"));

        ask(user, user, "Eve", "/ck", balances);
        ask(user, user, "Eve", "/ck 9999", balances);
        ask(user, user, "Eve", "/ck 10000 5", balances);
        // 20000 is more than the 15000 cash, so the refusal quotes the cash.
        ask(user, user, "Eve", "/ck 20000", text(LanCode.CK_NOT_ENOUGH, MoneyUtils.formatMoney("15000")));
        ask(user, user, "Eve", "/qk", text(LanCode.QK_MESSAGE, MoneyUtils.formatMoney("12000"), MoneyUtils.formatMoney("15000")));
        // 13000 is more than the 12000 deposit, so the refusal quotes the deposit.
        ask(user, user, "Eve", "/qk 13000", text(LanCode.QK_NOT_ENOUGH, MoneyUtils.formatMoney("12000")));
        assertEquals("15000", account(user).getCash());
        assertEquals("12000", account(user).getDeposit());

        long group = -6000012;
        open(group);
        // The same valid deposit sent in a group chat is answered with the private-only hint
        // naming the command.
        ask(group, user, "Eve", "/ck 10000", text(LanCode.HINT_PRIVATE_ONLY, I18nUtils.getMessage(LanCode.CK_NAME, ZH)));
    }

    @Test
    void transferAsReplyPaysTheRepliedUserLessTheFeeAndIsRecorded() throws Exception {
        long group = -6000021;
        long payer = 6000021;
        long payee = 6000022;
        open(group);
        money(payer, "Finn", "150000", "0");
        money(payee, "Gail", "0", "0");
        // The payee's message id is taken from the send response so that the transfer below can
        // reply to it.
        long payeeMessage = userSays(BOT, group, payee, "Gail", "hello").path("message").path("message_id").asLong();

        // Worked example: a transfer of 100000 pays the payee 90000 and shows a 10000 fee. The
        // payer's cash goes from 150000 to 50000.
        reply(group, payer, "Finn", "/zz 100000", payeeMessage,
                text(LanCode.TRANSFER_SUCCESS, MoneyUtils.formatMoney("90000"), MoneyUtils.formatMoney("10000")));

        assertEquals("50000", account(payer).getCash());
        assertEquals("90000", account(payee).getCash());
        // The newest row for this payer and payee pair records the gross amount, the net amount
        // and the command.
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT money, real_money, type FROM money_transfer"
                + " WHERE user_id = ? AND be_transfered_user_id = ? ORDER BY id DESC LIMIT 1", payer, payee);
        assertEquals(Map.of("money", "100000", "real_money", "90000", "type", "/zz"), row);
    }

    @Test
    void transferRefusesWithoutReplyWrongAmountOrTooLittleCash() throws Exception {
        long group = -6000023;
        long payer = 6000023;
        long payee = 6000024;
        open(group);
        money(payer, "Hal", "5000", "0");
        long payeeMessage = userSays(BOT, group, payee, "Ida", "hi").path("message").path("message_id").asLong();
        String format = I18nUtils.getMessage(LanCode.TRANSFER_MONEY_ERROR_TEMPLATE, ZH);

        // Without a reply the command gets the format error, and so does 0. 6000 is more than the
        // 5000 cash and is refused with the amount asked for. Cash stays at 5000 after all three.
        ask(group, payer, "Hal", "/zz 1000", format);
        reply(group, payer, "Hal", "/zz 0", payeeMessage, format);
        reply(group, payer, "Hal", "/zz 6000", payeeMessage, text(LanCode.TRANSFER_NOT_ENOUGH, MoneyUtils.formatMoney("6000")));
        assertEquals("5000", account(payer).getCash());

        open(payer);
        // In a private chat the transfer command only gets the group-only hint.
        ask(payer, payer, "Hal", "/zz 1000", I18nUtils.getMessage(LanCode.HINT_GROUP_ONLY, ZH));
    }

    @Test
    void setTitleStoresACustomTitleAndRefusesSystemTitlesAndBadForms() throws Exception {
        long user = 6000031;
        open(user);
        money(user, "Jo", "0", "0");

        // The title is stored exactly as typed, while the confirmation shows it HTML-escaped.
        JsonNode reply = ask(user, user, "Jo", "/settitle a<b>", "a&lt;b&gt;");
        assertEquals(text(LanCode.SETTITLE_SUCCESS, "a&lt;b&gt;"), reply.path("text").asText());
        assertEquals("a<b>", userService.queryUser(user).getTitle());

        // A system title is refused. A title with a space, or one of eleven characters, gets the
        // usage message. The stored title is left unchanged.
        ask(user, user, "Jo", "/settitle 富甲一方", I18nUtils.getMessage(LanCode.SETTITLE_NOT_ALLOW, ZH));
        ask(user, user, "Jo", "/settitle two words", I18nUtils.getMessage(LanCode.SETTITLE_MESSAGE, ZH));
        ask(user, user, "Jo", "/settitle elevenchars", I18nUtils.getMessage(LanCode.SETTITLE_MESSAGE, ZH));
        assertEquals("a<b>", userService.queryUser(user).getTitle());
    }

    @Test
    void richAndVictoryShowTheRankingsTheSchedulerFills() throws Exception {
        long group = -6000041;
        long user = 6000041;
        open(group);
        // A huge cash balance puts the user in the wealth ranking. The inserted finished, won game
        // (with a fresh uuid) gives the user a win for the weekly ranking.
        money(user, "Kim", "987654321987654321987654321", "0");
        jdbcTemplate.update("INSERT IGNORE INTO yc_game (user_id, uuid, stage, result_status, create_time) VALUES (?, ?, 'END', 'WIN', ?)",
                user, "rank-" + System.nanoTime(), System.currentTimeMillis());
        // Both ranking jobs are run directly on the target bean, so the rankings are filled before
        // the commands read them.
        job().scheduleRank();
        job().refreshUserWinCountRank();

        // The test takes queryYourWealthRank + 1 as the place that /rich shows after the
        // full-width colon.
        int place = accountService.queryYourWealthRank(user) + 1;
        JsonNode rich = ask(group, user, "Kim", "/rich", "：" + place + "</b>");
        assertTrue(rich.path("text").asText().contains(MoneyUtils.formatMoney("987654321987654321987654321")), rich.toString());

        List<UserModel> week = userService.getTopWinUsersOfThisWeek();
        // The reply must start with the week's first winner and contain every winner's line.
        JsonNode victory = ask(group, user, "Kim", "/victory", "🥇1." + week.get(0).buildShenLine(true));
        for (UserModel winner : week) {
            assertTrue(victory.path("text").asText().contains(winner.buildShenLine(true)), victory.toString());
        }
    }
}
