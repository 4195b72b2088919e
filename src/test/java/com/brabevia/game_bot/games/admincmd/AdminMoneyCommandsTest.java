/*
 * Drives the admin money commands end to end through the AdminCommandTest chat harness. Messages
 * are posted as the admin or as plain players, and the tests check both the bot's reply text and
 * the account and config state read back through the services. Tests that touch shared config keys
 * (the take interval, the clearing lock, a group's auto red pack) restore or delete them
 * afterwards, so later tests start from the earlier values. Players first say "chatId" so they
 * exist as users before an admin command names their id.
 */
package com.brabevia.game_bot.games.admincmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.RedPackService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Money commands: recharge and deduct, freeze, self-service takes, fund clearing, account queries. */
class AdminMoneyCommandsTest extends AdminCommandTest {

    /**
     * PLAYER serves the reply-based and transfer tests, PLAYER2 the id-based ones, and OTHER only
     * acts as a non-admin whose commands must go unanswered.
     */
    private static final long PLAYER = 9000011L;
    private static final long PLAYER2 = 9000012L;
    private static final long OTHER = 9000014L;

    @Autowired
    private AccountService accountService;
    @Autowired
    private SchedulerJob schedulerJob;
    @Autowired
    private RedPackService redPackService;

    @Test
    void rechargeFreezeAndUnfreezeByReplyInAGroupAreAdminOnly() {
        // post returns the id of the player's message; the reply commands below answer that
        // message and so act on its author.
        long said = post(GROUP, PLAYER, "u" + PLAYER, "hi");
        assertEquals("充值成功，到账：100", replies(GROUP, ADMIN, said, "/recharge 100"));
        // The same reply command from a non-admin must produce no answer at all, not an error
        // text.
        ignoredInGroup(OTHER, said, "/freeze");
        assertEquals("冻结资金成功", replies(GROUP, ADMIN, said, "/freeze"));
        // Freezing moves all cash aside, so cash reads "0" and the old amount sits in frozen;
        // unfreezing must give back exactly that frozen amount as cash.
        AccountModel frozen = accountService.queryAccount(PLAYER);
        assertEquals("0", frozen.getCash());
        assertEquals("解冻资金成功", replies(GROUP, ADMIN, said, "/unfreeze"));
        assertEquals(frozen.getFrozen(), accountService.queryAccount(PLAYER).getCash());
        // A zero amount is refused as a format error that repeats the usage.
        assertEquals("格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge 充值数额", replies(GROUP, ADMIN, said, "/recharge 0"));
        // Sent privately with no message to reply to, the command answers with text that mentions
        // a group.
        assertTrue(admin("/recharge 100").contains("群"), "/recharge is a group command");
    }

    @Test
    void rechargeAndDeductByUserIdThenQueryTheAccount() {
        // A non-admin's id-based recharge is ignored.
        ignored(OTHER, "/recharge2 " + OTHER + " 100");
        says(PLAYER2, "chatId");
        assertEquals("充值成功，到账：500", admin("/recharge2 " + PLAYER2 + " 500"));
        assertTrue(admin("/queryAccount " + PLAYER2).startsWith("用户名：u" + PLAYER2 + "\n现金："));
        // A deduction far above the balance leaves cash at 0, not negative.
        assertEquals("扣分成功，当前用户账户现金：0", admin("/unrecharge2 " + PLAYER2 + " 99999999"));
        assertEquals("扣分成功，当前用户银行存款：0", admin("/undeposit2 " + PLAYER2 + " 1"));
        // An id that never posted is not a known user.
        assertEquals("被充值的用户id不存在", admin("/recharge2 9099999 5"));
    }

    @Test
    void aDeductionBeyondTheCashIsRecordedAsTheCashTaken() {
        says(PLAYER2, "chatId");
        admin("/recharge2 " + PLAYER2 + " 300");
        // The cash just before the deduction is kept, because the transfer record must carry the
        // amount actually taken. For example, 300 cash minus a request of 99999999 is recorded as
        // 300.
        String cash = accountService.queryAccount(PLAYER2).getCash();
        assertEquals("扣分成功，当前用户账户现金：0", admin("/unrecharge2 " + PLAYER2 + " 99999999"));
        // The limit of 1 reads only the admin's latest /unrecharge2 record.
        assertEquals(cash, accountService.queryTransferHistory(ADMIN, "/unrecharge2", 1).get(0).getMoney());
    }

    @Test
    void selfServiceTakeSetByAnAdmin() {
        // Null when unset, so the end of the test knows whether to restore the value or delete the
        // key.
        String interval = sysConfigService.getStrValueNoCache(TakeTimeIntervalCommand.takeMoneyInterval, null);
        says(TAKER, "chatId");
        // Any earlier take setting and leftover cash are cleared, because /take is refused while
        // the balance or deposit is still unused (see the second take below).
        admin("/unput " + TAKER);
        admin("/unrecharge2 " + TAKER + " 99999999");
        assertEquals("自助提款时间间隔设置成功\n当前设置的时间间隔为600秒", admin("/takeTime 600"));
        // 1000 may be taken per take, at most 2 times.
        assertEquals("自助提款设置成功\n用户可自提额度为：$1000\n用户可自提次数为：2", admin("/put 1000 2 " + TAKER));
        String took = says(TAKER, "/take");
        assertTrue(took.startsWith("✅『自助提款成功』\n\n🟢 可提额度：💴 $1000"), took);
        assertEquals("1000", accountService.queryAccount(TAKER).getCash());
        assertTrue(says(TAKER, "/take").contains("账户余额或银行存款还有分数未使用完"));
        String takes = admin("/queryAllTakes");
        assertTrue(takes.contains("用户可自提次数为：1"), takes);
        // After /clearAllTakes 1, the stored take amount for TAKER is expected to read 100 instead
        // of 1000.
        assertEquals("清理完毕", admin("/clearAllTakes 1"));
        assertTrue(sysConfigService.getStrValueNoCache("MONEY_TO_TAKE_FROM_" + TAKER, "").contains("\"money\":\"100\""));
        assertEquals("自助提款撤销成功", admin("/unput " + TAKER));
        admin("/unrecharge2 " + TAKER + " 99999999");
        if (interval == null) {
            sysConfigService.deleteConfig(TakeTimeIntervalCommand.takeMoneyInterval);
        } else {
            sysConfigService.upsertConfig(TakeTimeIntervalCommand.takeMoneyInterval, interval);
        }
    }

    @Test
    void clearingIsRefusedWhileAnotherRuns() {
        // A LOCK value stands for a clearing that is already running. The finally block removes it
        // even when an assertion fails; otherwise every later clear would be refused.
        sysConfigService.upsertConfig("CLEAR_CASH_LOCK", "LOCK");
        try {
            assertEquals("正在对资金进行清理中，请勿重复操作", admin("/clear 3"));
            assertEquals("正在对资金进行清理中，请勿重复操作", admin("/clearAll"));
        } finally {
            sysConfigService.deleteConfig("CLEAR_CASH_LOCK");
        }
    }

    @Test
    void clearingShortensEachAutoRedPackAmountAndKeepsItsCount() {
        long group = -9000015L;
        sysConfigService.setAutoRedPackMoney(group, "400000", "4");
        try {
            // With length 2, the group's stored amount of 400000 is expected to become 4000, while
            // the count of 4 stays the same.
            redPackService.clearAutoRedPacks(2);
            assertEquals("4000", sysConfigService.getStrValueNoCache(group + "_AUTO_RED_PACK_MONEY", null));
            assertEquals("4", sysConfigService.getStrValueNoCache(group + "_AUTO_RED_PACK_NUM", null));
        } finally {
            sysConfigService.deleteAutoRedPackMoney(group);
        }
    }

    @Test
    void transfersAndRanksAreShownToAdmins() throws InterruptedException {
        says(PLAYER, "chatId");
        says(PLAYER2, "chatId");
        // The transfer is written straight through the service, and both query directions must
        // then show the 7.
        accountService.createTransferMoneyItem(PLAYER, PLAYER2, "7", "7", "/zz");
        assertTrue(admin("/queryTransfer " + PLAYER).contains("被转账人：u" + PLAYER2 + "\n转账金额：7"));
        assertTrue(admin("/queryBeTransferred " + PLAYER2).contains("转账人：u" + PLAYER + "\n收入金额：7"));
        assertEquals("用户不存在", admin("/playCount " + PLAYER2));
        String rank = admin("/depositRank");
        // On a fresh database the rank can be empty, so either answer is accepted.
        assertTrue(rank.equals("用户账户信息为空") || rank.contains("管理员"), rank);
        schedulerJob.scheduleRank();
        // await polls the condition, because the rank list shows up only after the scheduled job
        // has filled it.
        await(() -> !accountService.queryRankAndYourRank(-1L, 1).getLeft().isEmpty());
        String generated = admin("/generate 0.5");
        assertTrue(generated.matches("[0-9.]+"), generated);
    }

    /** A non-admin's reply command in the group gets no answer: the next answer is the chat id echo. */
    private static void ignoredInGroup(long userId, long replyTo, String text) {
        // The bot's current message count in the group is taken as the skip, so only answers after
        // this point are looked at.
        int skip = chat(BOT, GROUP).size();
        userMessage(BOT, JSON.createObjectNode().put("chat_id", GROUP).put("chat_type", "supergroup").put("user_id", userId)
                .put("first_name", "u" + userId).put("text", text).put("reply_to_message_id", replyTo));
        post(GROUP, userId, "u" + userId, "@game_bot chatId");
        // The first new text answer must be the group id echoed for the chatId mention; any answer
        // to the reply command would have come first and failed this check.
        assertEquals(String.valueOf(GROUP), await(BOT, GROUP, skip, entry -> entry.has("text")).get("text").asText());
    }
}
