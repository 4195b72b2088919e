/*
 * Checks the admin setting commands through the chat harness and the stored config, then calls
 * SchedulerJob's jobs directly and polls until their effects appear. The keyword and activity test
 * saves three config keys first; in finally it writes them back or deletes the ones that were
 * absent, and drops each cache entry so cached reads do not keep the test's values. The last test
 * sends malformed arguments to many commands and checks only that each answer contains that
 * command's usage fragment.
 */
package com.brabevia.game_bot.games.admincmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.UserService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Setting commands (auto red packs, keywords, activities, win rates) and the main bot's timed jobs. */
class AdminSettingCommandsTest extends AdminCommandTest {

    /**
     * A user id used only by the rename and scheduling test.
     */
    private static final long RENAMED = 9000031L;

    @Autowired
    private SchedulerJob schedulerJob;
    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;

    @Test
    void autoRedPacksOfAGroup() {
        assertEquals("红包定时派发设置成功", admin("/autoredpack " + GROUP2));
        assertEquals("红包数额和数量设置成功", admin("/setredpack " + GROUP2 + " 20000 5"));
        // After /setredpack with 5 packs, the listing must show GROUP2 with auto sending on and a
        // count of 5; the two removals then undo both settings.
        assertTrue(admin("/listAutoRedPacks").contains("群组：" + GROUP2 + "\n开启自动：是\n红包个数：5\n"));
        assertEquals("红包数额和数量删除成功", admin("/unsetredpack " + GROUP2));
        assertEquals("红包定时派发撤销成功", admin("/unautoredpack " + GROUP2));
        String mode = admin("/hbMode");
        // Each /hbMode call is expected to change the mode, so two calls in a row answer
        // differently.
        assertNotEquals(mode, admin("/hbMode"));
    }

    @Test
    void keywordsActivitiesAndWinRates() {
        // Each saved value is null when its key is unset.
        String keywords = sysConfigService.getStrValueNoCache("KEY_WORDS_FOR_USER_CHAT", null);
        String animal = sysConfigService.getStrValueNoCache("GAME_ACTIVITY_SPECIAL_ANIMAL_OF_YC", null);
        String numbers = sysConfigService.getStrValueNoCache("GAME_ACTIVITY_SPECIAL_NUMBERS_OF_28", null);
        try {
            assertTrue(admin("/keywords kw9000001").startsWith("设置关键字成功！！！\n当前关键字如下所示：\n"));
            // The NoCache reads go to the store, which proves the command wrote through and not
            // just to a cache.
            assertTrue(sysConfigService.queryUserLotteryKeyWordsNoCache().contains("kw9000001"));
            assertEquals("清除关键字成功", admin("/unkeywords"));
            assertTrue(sysConfigService.queryUserLotteryKeyWordsNoCache().isEmpty());
            assertEquals("所有游戏活动关闭成功", admin("/closeActivity"));
            assertFalse(sysConfigService.isActivityOpen(GameType.YC));
            assertEquals("所有游戏活动开启成功", admin("/openActivity"));
            assertTrue(sysConfigService.isActivityOpen(GameType.YC));
            // The localized tiger name is used, so the expected text matches whatever language the
            // message resolves to.
            String tiger = LanCode.TIGER.getMessage();
            assertEquals("设置十二生肖特肖活动成功，当前设置的特肖为：" + tiger, admin("/setSpecialAnimal " + tiger));
            assertEquals("设置幸运28特码活动成功，当前设置的特码号为：3和5", admin("/setSpecialNumbers 3 5"));
            // The /bjl command maps to game type "BJ", and the rate is stored per group: it is
            // read back for GROUP2 as 0.6.
            assertEquals("游戏 BJ 胜率设置成功, 当前设置的胜率为 0.6", admin("/setWinRate /bjl 0.6 " + GROUP2));
            assertEquals(0.6, sysConfigService.gameAutoChangeWinRate("BJ", GROUP2));
        } finally {
            // String.valueOf turns a missing value into the text "null", because Map.of throws on
            // null values; the check below maps that text back to a delete.
            for (Map.Entry<String, String> before : Map.of("KEY_WORDS_FOR_USER_CHAT", String.valueOf(keywords),
                    "GAME_ACTIVITY_SPECIAL_ANIMAL_OF_YC", String.valueOf(animal),
                    "GAME_ACTIVITY_SPECIAL_NUMBERS_OF_28", String.valueOf(numbers)).entrySet()) {
                if ("null".equals(before.getValue())) {
                    sysConfigService.deleteConfig(before.getKey());
                } else {
                    sysConfigService.upsertConfig(before.getKey(), before.getValue());
                }
                // Without dropping the cache entry, cached reads could still return the value the
                // test set.
                sysConfigService.invalidCache(before.getKey());
            }
        }
    }

    @Test
    void namesOfRecentUsersAreSyncedAndBotAccountsResetOnSchedule() throws InterruptedException {
        userSays(BOT, RENAMED, RENAMED, "Old", "chatId");
        // Waiting for the chatId echo ensures the first message, with name Old, was handled before
        // the rename.
        awaitText(BOT, RENAMED, 0, String.valueOf(RENAMED));
        // Counts the messages already sent, so the next wait matches the echo of the second
        // message and not the first.
        int skip = chat(BOT, RENAMED).size();
        userSays(BOT, RENAMED, RENAMED, "New", "chatId");
        awaitText(BOT, RENAMED, skip, String.valueOf(RENAMED));
        schedulerJob.scheduleUserUpdate();
        // The name change shows up only after scheduleUserUpdate has run, so the stored first name
        // is polled until it reads New.
        await(() -> "New".equals(userService.queryUser(RENAMED).getFirstName()));

        accountService.initBotAccount(GROUP2, "BJ");
        long total = accountService.queryBotAccount(GROUP2, "BJ").getTotalCount();
        // Raises the bot account's total count by 3, so it is non-zero and the reset below has
        // something to undo; the polled count must then fall to 0.
        accountService.updateBotCount(GROUP2, "BJ", total + 3, 1L, total, accountService.queryBotAccount(GROUP2, "BJ").getWinCount());
        schedulerJob.restBotAccount();
        await(() -> accountService.queryBotAccount(GROUP2, "BJ").getTotalCount() == 0);
    }

    @Test
    void wrongArgumentsGetTheUsage() {
        // Each invalid command is paired with a fragment of its usage as the bot writes it, HTML
        // escapes such as "&lt;" included.
        Map<String, String> usages = Map.ofEntries(
                Map.entry("/recharge2 x 5", "/recharge2 用户id 充值数额"),
                Map.entry("/unrecharge2 1 -5", "/unrecharge2 用户id 扣分数额"),
                Map.entry("/undeposit2 1", "/undeposit2 用户id 扣分数额"),
                Map.entry("/put 5 300 " + ADMIN, "< 0<= 个数 <= 200 >"),
                Map.entry("/takeTime 1", "/takeTime <时间，单位秒>"),
                Map.entry("/clearAllTakes x", "/clearAllTakes &lt;长度"),
                Map.entry("/clear 0", "/clear 减分长度(大于0)"),
                Map.entry("/queryAccount x", "/queryAccount <用户id>"),
                Map.entry("/queryUsers a b", "/queryUsers <用户名称前缀>"),
                Map.entry("/queryUserIds 1 x", "/queryUserIds 用户id1 用户id2"),
                Map.entry("/queryTransfer x", "/queryTransfer <用户id>"),
                Map.entry("/queryBeTransferred x", "/queryBeTransferred <用户id>"),
                Map.entry("/playCount x", "/playCount <用户id>"),
                Map.entry("/generate x", "/generate <整数或小数 且大于 0>"),
                Map.entry("/ban x", "/ban 用户id"),
                Map.entry("/unban x", "/unban 用户id"),
                Map.entry("/hideRank x", "/hideRank 用户id"),
                Map.entry("/unHideRank x", "/unHideRank 用户id"),
                Map.entry("/invite x", "/invite <群组id>"),
                Map.entry("/inviteAll x", "/inviteAll"),
                Map.entry("/autoredpack x", "/autoredpack 群id"),
                Map.entry("/unautoredpack x", "/unautoredpack nhómid"),
                Map.entry("/setredpack 1 5", "/setredpack 群组id 红包数额(大于等于10000)"),
                Map.entry("/setAllredpack 20000 101", "/setAllredpack 红包数额(大于等于10000)"),
                Map.entry("/unsetredpack x", "/unsetredpack 群组id"),
                Map.entry("/sendRedPacks 20000 100", "/sendRedPacks [红包额度] [红包数量]"),
                Map.entry("/keywords a b", "/keywords 用户id"),
                Map.entry("/setWinRate /bjl 2", "/setWinRate 游戏指令(如: /sd) 胜率"));
        usages.forEach((command, usage) -> {
            String answer = admin(command);
            // The failure message carries both the command and the answer, so one bad entry can be
            // found among the many.
            assertTrue(answer.contains(usage), command + " -> " + answer);
        });
    }
}
