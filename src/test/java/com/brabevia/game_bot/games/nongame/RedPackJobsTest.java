/*
 * Red packets are tested from sending to expiry. packet waits for a message whose buttons carry
 * the grab callback; grab presses the first button and returns the answer to that exact press;
 * edited finds the packet's edit that contains a fragment. The tests check balances after sending
 * and grabbing. They call the scheduler jobs directly through job(). Config they change is undone
 * in finally blocks.
 */
package com.brabevia.game_bot.games.nongame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.games.admincmd.structure.ChatCountContainer;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Red packets from the program's start: the even and random packets of /hb and /sqhb, the grab
 * button, the expiry refund, the hourly packets and chat lottery of the configured groups, and the
 * app switch they obey.
 */
class RedPackJobsTest extends MainBotTestBase {

    @Autowired
    GameService gameService;

    /** Waits for a red-packet message (one with a grab button) after the first {@code seen} entries. */
    static JsonNode packet(long group, int seen) {
        // A packet is the first later message entry whose reply markup contains the grab callback
        // prefix.
        return await(BOT, group, seen, entry -> "message".equals(entry.path("kind").asText())
                && entry.path("reply_markup").toString().contains("/ask_for_red_pack^"));
    }

    static JsonNode send(long group, long userId, String name, String text) {
        int seen = chat(BOT, group).size();
        userSays(BOT, group, userId, name, text);
        return packet(group, seen);
    }

    /** Presses the packet's grab button and returns the answer to that press. */
    static String grab(long group, JsonNode packet, long userId, String name) {
        // The grab button is the first button of the first row.
        String data = packet.path("reply_markup").path("inline_keyboard").get(0).get(0).path("callback_data").asText();
        int seen = chat(BOT, group).size();
        // The callback query id from the press response is matched against callback answers, so
        // answers to other presses are skipped.
        String id = userPresses(BOT, group, packet.path("message_id").asLong(), userId, name, data)
                .path("callback_query").path("id").asText();
        return await(BOT, group, seen, entry -> "callback_answer".equals(entry.path("kind").asText())
                && id.equals(entry.path("callback_query_id").asText())).path("text").asText();
    }

    static JsonNode edited(long group, JsonNode packet, String fragment) {
        // The whole log is scanned, since the edit may land before the caller starts looking.
        return await(BOT, group, 0, entry -> "edit".equals(entry.path("kind").asText())
                && entry.path("message_id").asLong() == packet.path("message_id").asLong()
                && entry.path("text").asText().contains(fragment));
    }

    static String got(String amount) {
        return text(LanCode.MONEY_CONGRATULATE_GRAB, MoneyUtils.formatMoney(amount));
    }

    @Test
    void evenPacketPaysEachGrabberOnceAndEndsWhenEmpty() throws Exception {
        long group = -6000051;
        open(group);
        money(6000051, "Lea", "25000", "0");
        money(6000052, "Max", "0", "0");
        money(6000053, "Ned", "0", "0");
        money(6000054, "Ola", "0", "0");

        // An even packet of 20000 in 2 shares takes 20000 from the sender at once: 25000 becomes
        // 5000.
        JsonNode packet = send(group, 6000051, "Lea", "/hb 20000 2");
        assertTrue(packet.path("text").asText().contains(I18nUtils.getMessage(LanCode.MONEY_RED_PACKET, ZH)));
        assertEquals("5000", account(6000051).getCash());

        // Each share is 20000 / 2 = 10000. A second grab by the same user is refused. A third
        // grabber finds the packet empty and keeps 0.
        assertEquals(got("10000"), grab(group, packet, 6000052, "Max"));
        edited(group, packet, "1. Max");
        assertEquals(I18nUtils.getMessage(LanCode.MONEY_DUP_GRAB, ZH), grab(group, packet, 6000052, "Max"));
        assertEquals(got("10000"), grab(group, packet, 6000053, "Ned"));
        edited(group, packet, "2. Ned");
        assertEquals(I18nUtils.getMessage(LanCode.MONEY_GRAB_OUT, ZH), grab(group, packet, 6000054, "Ola"));

        assertEquals("10000", account(6000052).getCash());
        assertEquals("10000", account(6000053).getCash());
        assertEquals("0", account(6000054).getCash());
    }

    @Test
    void luckyPacketSplitsTheWholeAmountAndNamesTheLuckiest() throws Exception {
        long group = -6000061;
        open(group);
        money(6000061, "Pia", "30000", "0");
        JsonNode packet = send(group, 6000061, "Pia", "/sqhb 30000 3");
        assertTrue(packet.path("text").asText().contains(I18nUtils.getMessage(LanCode.MONEY_LUCKY_RED_PACKET, ZH)));

        // However the random split falls, the three grabs add up to exactly 30000, and the
        // sender's 30000 is gone.
        BigInteger paid = BigInteger.ZERO;
        for (long user = 6000062; user <= 6000064; user++) {
            money(user, "U" + user, "0", "0");
            grab(group, packet, user, "U" + user);
            paid = paid.add(new BigInteger(account(user).getCash()));
        }
        assertEquals(new BigInteger("30000"), paid);
        assertEquals("0", account(6000061).getCash());
        edited(group, packet, I18nUtils.getMessage(LanCode.MONEY_LUCKIEST_RED_PACKET, ZH));
    }

    @Test
    void packetCommandsRefuseWrongArgumentsAndTooLittleCash() throws Exception {
        long group = -6000065;
        long user = 6000065;
        open(group);
        money(user, "Quin", "20000", "0");
        String even = I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_ERROR_VALIDATE_TEMPLATE, ZH);

        // Refused cases: 9999, 101 shares, a missing share count, 0 lucky shares, and 30000
        // against 20000 cash. None of them touches the cash.
        ask(group, user, "Quin", "/hb 9999 2", even);
        ask(group, user, "Quin", "/hb 10000 101", even);
        ask(group, user, "Quin", "/hb 10000", even);
        ask(group, user, "Quin", "/sqhb 10000 0", I18nUtils.getMessage(LanCode.MONEY_SQ_RED_PACKET_ERROR_VALIDATE_TEMPLATE, ZH));
        ask(group, user, "Quin", "/sqhb 30000 2", I18nUtils.getMessage(LanCode.MONEY_NOT_ENOUGH, ZH));
        assertEquals("20000", account(user).getCash());

        open(user);
        ask(user, user, "Quin", "/hb 10000 2", I18nUtils.getMessage(LanCode.HINT_GROUP_ONLY, ZH));
    }

    @Test
    void expiredPacketReturnsItsRemainderToTheOwnersDeposit() throws Exception {
        long group = -6000071;
        long owner = 6000071;
        open(group);
        money(owner, "Rex", "20000", "500");
        money(6000072, "Sam", "0", "0");
        JsonNode packet = send(group, owner, "Rex", "/hb 20000 2");
        grab(group, packet, 6000072, "Sam");
        // The packet uuid is the 32 characters after the first ^ in the reply markup.
        String uuid = StringUtils.substringAfter(packet.path("reply_markup").toString(), "^").substring(0, 32);
        // Creation time is moved back 7 hours so the expiry job picks the packet up.
        jdbcTemplate.update("UPDATE red_pack SET create_time = create_time - 7 * 3600 * 1000 WHERE uuid = ?", uuid);

        int seen = chat(BOT, owner).size();
        job().scheduleExpiredRedPack();

        // The unclaimed 10000 of 20000 goes to the owner's deposit: 500 becomes 10500. The packet
        // message is deleted and the stored remainder becomes 0.
        awaitText(BOT, owner, seen, text(LanCode.REVERT_RED_PACK, MoneyUtils.formatMoney("10000")));
        assertEquals("10500", account(owner).getDeposit());
        await(BOT, group, 0, entry -> "delete".equals(entry.path("kind").asText())
                && entry.path("message_id").asLong() == packet.path("message_id").asLong());
        assertEquals("0", jdbcTemplate.queryForObject("SELECT red_pack FROM red_pack WHERE uuid = ?", String.class, uuid));
    }

    @Test
    void configuredGroupGetsHourlyPacketsAndPaysALuckyTalker() throws Exception {
        long group = -6000081;
        long user = 6000081;
        open(group);
        money(user, "Tia", "12345", "0");
        // Registers the group for automatic packets and invalidates the cached id list.
        assertTrue(sysConfigService.addRedPackAutoGroupIds(group));
        sysConfigService.invalidCache("AUTO_RED_PACK_CHAT_IDS");
        try {
            int seen = chat(BOT, group).size();
            job().amAutoRedPack();
            JsonNode packet = packet(group, seen);
            String answer = grab(group, packet, user, "Tia");
            // The share is the rise in cash above the starting 12345.
            String share = new BigInteger(account(user).getCash()).subtract(new BigInteger("12345")).toString();
            assertEquals(got(share), answer);

            // Twenty messages make the user a top talker; the test polls up to 10 seconds for the
            // count.
            for (int i = 0; i < 20; i++) {
                userSays(BOT, group, user, "Tia", "talk " + i);
            }
            long deadline = System.currentTimeMillis() + 10_000;
            while (!ChatCountContainer.queryTopTalkUsers(group).contains(user) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            String before = account(user).getCash();
            JsonNode photo = null;
            // There are up to 15 draws. Each one resets the group's next valid time to 0, runs the
            // lottery job, sends a message, then polls up to 20 × 50 ms for a photo.
            for (int round = 0; round < 15 && photo == null; round++) {
                ChatCountContainer.resetNextValidTime(group, 0);
                job().scheduleRandomLotteryForUsersChat();
                int mark = chat(BOT, group).size();
                userSays(BOT, group, user, "Tia", "still here");
                for (int wait = 0; wait < 20 && photo == null; wait++) {
                    Thread.sleep(50);
                    JsonNode log = chat(BOT, group);
                    for (int i = mark; i < log.size(); i++) {
                        if ("photo".equals(log.get(i).path("kind").asText())) {
                            photo = log.get(i);
                        }
                    }
                }
            }
            assertTrue(photo != null, "no lottery in 15 draws of one half");
            // The test waits up to 20 more seconds for the prize to reach the cash. The caption
            // must equal the bold, escaped jackpot text built from "Tia " and the prize.
            while (before.equals(account(user).getCash()) && System.currentTimeMillis() < deadline + 20_000) {
                Thread.sleep(50);
            }
            String prize = new BigInteger(account(user).getCash()).subtract(new BigInteger(before)).toString();
            assertEquals(TgHtmlUtil.wrapWithBold(TgHtmlUtil.htmlEscape(text(LanCode.JACKPOT_TEMPLATE, "Tia ", MoneyUtils.formatMoney(prize)))),
                    photo.path("caption").asText());
        } finally {
            sysConfigService.deleteAutoRedPackGroupId(group);
            sysConfigService.invalidCache("AUTO_RED_PACK_CHAT_IDS");
        }
    }

    @Test
    void closedAppIgnoresPacketsAndGrabsUntilReopened() throws Exception {
        long group = -6000091;
        long user = 6000091;
        open(group);
        money(user, "Uma", "40000", "0");
        money(6000092, "Val", "0", "0");
        JsonNode packet = send(group, user, "Uma", "/hb 20000 2");
        // With the app closed, neither a new packet nor a grab writes anything to the log within a
        // second. Cash stays at 20000, which is 40000 minus the first packet.
        gameService.closeApp();
        try {
            assertFalse(gameService.isAppOn());
            int seen = chat(BOT, group).size();
            userSays(BOT, group, user, "Uma", "/hb 20000 2");
            userPresses(BOT, group, packet.path("message_id").asLong(), 6000092, "Val",
                    packet.path("reply_markup").path("inline_keyboard").get(0).get(0).path("callback_data").asText());
            Thread.sleep(1000);
            assertEquals(seen, chat(BOT, group).size());
            assertEquals("20000", account(user).getCash());
            assertEquals("0", account(6000092).getCash());
        } finally {
            // The app is reopened in finally; afterwards the old packet still pays Val 10000.
            gameService.openApp();
        }
        assertTrue(gameService.isAppOn());
        assertEquals(got("10000"), grab(group, packet, 6000092, "Val"));
    }
}
