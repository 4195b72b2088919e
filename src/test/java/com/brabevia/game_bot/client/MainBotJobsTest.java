/*
 * Tests the main bot's dispatch, replies and HTTP routes through the Bot API stub, each test on
 * fresh random ids so that reruns on the persistent test database find no earlier rows. Group ids
 * are the negatives of user ids, which makes userSays send them as supergroup messages. Chats that
 * need a licence are opened through the program's own expireDate route first. Settings a test
 * changes are read without the cache beforehand and restored, with their caches invalidated, in
 * finally blocks.
 */
package com.brabevia.game_bot.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.UserService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.cache.LoadingCache;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The main bot's jobs from the program's start, played through the Bot API stand-in: dispatch gates,
 * welcome and help, language, balance and sign-in buttons, the greeting, the chat licence and the
 * HTTP routes of BotController.
 */
class MainBotJobsTest extends BotIntegrationTest {

    static final String MAIN = "100000001:main-bot-token";
    static final long BASE = 5000000L;

    @LocalServerPort
    int port;
    @Autowired
    UserService userService;
    @Autowired
    AccountService accountService;

    /** A user id of this test's range not used before (the database outlives a run). */
    static long newUser() {
        // nextLong(1, 99999) gives 1 to 99998, so users fall in 5000001..5099998 and groups in
        // -5099998..-5000001.
        return BASE + ThreadLocalRandom.current().nextLong(1, 99999);
    }

    static long newGroup() {
        return -newUser();
    }

    String get(String path) {
        return get(port, path);
    }

    /** Opens the chat by the program's own route. */
    void open(long chatId) {
        openChat(port, chatId);
    }

    /**
     * A fixed pause is used where a test asserts that nothing arrived, since an absence cannot be
     * awaited.
     */
    static void quiet() throws InterruptedException {
        Thread.sleep(1500);
    }

    @Test
    void everyUserIsStoredOnFirstContactAndTheSwitchAndBlacklistStopDispatch() throws Exception {
        long user = newUser();
        long banned = newUser();
        // The chat is not opened here, yet "chatId" is answered with the user id and the user row
        // is stored.
        userSays(MAIN, user, user, "Ann", "chatId");
        awaitText(MAIN, user, 0, String.valueOf(user));
        assertThat(userService.queryUser(user)).isNotNull();

        String blackList = sysConfigService.getStrValueNoCache("user_black_list", null);
        String switchValue = sysConfigService.getStrValueNoCache("switch_game_bot", null);
        // The switch value sits in the service's two-minute cache, reached through the AOP proxy
        // to its target's private field, and is invalidated there directly after each change.
        LoadingCache<?, ?> switchCache = (LoadingCache<?, ?>) ReflectionTestUtils.getField(
                (Object) AopTestUtils.getUltimateTargetObject(sysConfigService), "commonCacheOfTwoMinutes");
        try {
            sysConfigService.upsertConfig("user_black_list", "[" + banned + "]");
            sysConfigService.invalidCache("user_black_list");
            userSays(MAIN, banned, banned, "Bob", "chatId");
            // Polls for up to 100 × 50 ms = 5 s: a blacklisted user is still stored on first
            // contact, yet gets no answer.
            for (int i = 0; i < 100 && userService.queryUser(banned) == null; i++) {
                Thread.sleep(50);
            }
            assertThat(userService.queryUser(banned)).isNotNull();
            // With the switch off, Ann's second "chatId" gets no answer, so her log holds only the
            // first echo.
            sysConfigService.upsertConfig("switch_game_bot", "false");
            switchCache.invalidate("switch_game_bot");
            userSays(MAIN, user, user, "Ann", "chatId");
            quiet();
            assertThat(chat(MAIN, banned)).isEmpty();
            assertThat(chat(MAIN, user)).hasSize(1);
        } finally {
            restore("user_black_list", blackList);
            restore("switch_game_bot", switchValue);
            // Invalidated again after the restore so later tests read the restored switch.
            switchCache.invalidate("switch_game_bot");
        }
    }

    @Test
    void privateStartHelpAndChatIdAnswerAndGroupsEchoTheirId() throws Exception {
        long user = newUser();
        open(user);
        userSays(MAIN, user, user, "Ann", "/start");
        // The welcome is matched on the lowercased username the stub derives from "Ann".
        JsonNode welcome = awaitText(MAIN, user, 0, "ann");
        assertThat(welcome.path("reply_markup").path("inline_keyboard").get(0).get(0).path("url").asText())
                .isEqualTo("https://t.me/game_bot?startgroup=true");
        userSays(MAIN, user, user, "Ann", "/help");
        // The skip counts 1 and 2 step past the answers already in the private log.
        awaitText(MAIN, user, 1, "/begin");
        userSays(MAIN, user, user, "Ann", "/chatId");
        awaitText(MAIN, user, 2, String.valueOf(user));

        long group = newGroup();
        // A group message that mentions the bot is answered with the group's id even though the
        // group was never opened.
        userSays(MAIN, group, user, "Ann", "@game_bot chatId");
        awaitText(MAIN, group, 0, String.valueOf(group));
    }

    @Test
    void theChosenLanguageServesLaterTextsInPrivateAndInGroups() throws Exception {
        long user = newUser();
        open(user);
        userSays(MAIN, user, user, "Ann", "/setlanguage");
        JsonNode picker = awaitText(MAIN, user, 0, "Please select your preferred language");
        // The picker's button data carries a _P suffix in private and a _G suffix in groups;
        // buttonData finds the button by that prefix.
        userPresses(MAIN, user, picker.path("message_id").asLong(), user, "Ann", buttonData(picker, "/language^en_US_P"));
        awaitText(MAIN, user, 1, "Language preference saved!");
        userSays(MAIN, user, user, "Ann", "/start");
        awaitText(MAIN, user, 1, "Welcome to the game bot");

        long group = newGroup();
        long other = newUser();
        open(group);
        userSays(MAIN, group, user, "Ann", "/setlanguage");
        picker = awaitText(MAIN, group, 0, "Please select your preferred language");
        userPresses(MAIN, group, picker.path("message_id").asLong(), user, "Ann", buttonData(picker, "/language^en_US_G"));
        awaitText(MAIN, group, 1, "Group language has been set!");
        // Another user's /help in the group comes in English, so the group setting, not the user's
        // own, chooses the language.
        userSays(MAIN, group, other, "Cid", "/help");
        awaitText(MAIN, group, 1, "*Help*");
    }

    @Test
    void balanceAndSignInButtonsAnswerWithinTheirLimits() throws Exception {
        long user = newUser();
        long group = newGroup();
        open(group);
        userSays(MAIN, group, user, "Ann", "/begin");
        // All three button presses target this one /begin menu message.
        JsonNode menu = await(MAIN, group, 0, entry -> entry.has("reply_markup"));
        long menuId = menu.path("message_id").asLong();

        userPresses(MAIN, group, menuId, user, "Ann", "/check_balance");
        awaitText(MAIN, group, 0, "当前余额");
        userPresses(MAIN, group, menuId, user, "Ann", "/sign_money");
        awaitText(MAIN, group, 0, "签到成功");
        userPresses(MAIN, group, menuId, user, "Ann", "/sign_money");
        // A second sign-in is refused within its period.
        awaitText(MAIN, group, 0, "内限定签到一次");

        AccountModel account = accountService.queryAccount(user);
        // With a balance of 3000000000 the sign-in is refused because the funds are already
        // sufficient; the update passes back the cash read just before.
        assertThat(accountService.updateAccount(user, "3000000000", account.getCash())).isTrue();
        userPresses(MAIN, group, menuId, user, "Ann", "/sign_money");
        awaitText(MAIN, group, 0, "您当前的资金充足");
    }

    @Test
    void theBotGreetsAGroupThatAddsIt() throws Exception {
        long group = newGroup();
        long user = newUser();
        botAdded(MAIN, group, user);
        awaitText(MAIN, group, 0, "请设置我为管理员");
    }

    @Test
    void aCommandInAChatNotOpenGetsTheRefusalUntilTheLicenceRouteOpensIt() throws Exception {
        long group = newGroup();
        long user = newUser();
        userSays(MAIN, group, user, "Ann", "/help");
        // In a chat not opened yet, any command gets the refusal with the author's link; after the
        // licence route opens it, /help is answered.
        awaitText(MAIN, group, 0, "https://t.me/example_author");
        open(group);
        userSays(MAIN, group, user, "Ann", "/help");
        awaitText(MAIN, group, 1, "/begin");
    }

    @Test
    void theAdminRoutesStoreTheirSettings() throws Exception {
        assertThat(get("/callback")).isEqualTo("hello");
        long user = newUser();
        String admins = sysConfigService.getStrValueNoCache("ADMIN_CHARGE_USER_IDS", null);
        try {
            // without the main bot's token the routes change nothing
            assertThat(get("/callback/setAdmin/" + user + "/true")).isEmpty();
            assertThat(get("/callback/updateExcludeUserRank/" + user + "/false")).isEmpty();
            assertThat(sysConfigService.getStrValueNoCache("ADMIN_CHARGE_USER_IDS", "")).isEqualTo(Objects.toString(admins, ""));
            assertThat(sysConfigService.queryExcludeRankUserIds(false)).doesNotContain(user);
            assertThat(getAsBotOwner(port, "/callback/setAdmin/" + user + "/false")).isEqualTo("true");
            assertThat(sysConfigService.getStrValueNoCache("ADMIN_CHARGE_USER_IDS", "")).endsWith(String.valueOf(user));
        } finally {
            restore("ADMIN_CHARGE_USER_IDS", admins);
        }
        // false adds the user to the rank-excluded list and true takes the user out again, each
        // answered "true".
        assertThat(getAsBotOwner(port, "/callback/updateExcludeUserRank/" + user + "/false")).isEqualTo("true");
        assertThat(sysConfigService.queryExcludeRankUserIds(false)).contains(user);
        assertThat(getAsBotOwner(port, "/callback/updateExcludeUserRank/" + user + "/true")).isEqualTo("true");
        assertThat(sysConfigService.queryExcludeRankUserIds(false)).doesNotContain(user);
    }
}
