package com.brabevia.game_bot.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
    SysConfigService sysConfigService;
    @Autowired
    UserService userService;
    @Autowired
    AccountService accountService;

    /** A user id of this test's range not used before (the database outlives a run). */
    static long newUser() {
        return BASE + ThreadLocalRandom.current().nextLong(1, 99999);
    }

    static long newGroup() {
        return -newUser();
    }

    String get(String path) throws IOException, InterruptedException {
        return get(port, path);
    }

    static String get(int port, String path) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Opens the chat by the program's own route. */
    void open(long chatId) {
        openChat(port, chatId);
    }

    static void quiet() throws InterruptedException {
        Thread.sleep(1500);
    }

    /** The callback data of the first button whose data starts with the prefix. */
    static String button(JsonNode message, String prefix) {
        for (JsonNode row : message.path("reply_markup").path("inline_keyboard")) {
            for (JsonNode button : row) {
                if (button.path("callback_data").asText().startsWith(prefix)) {
                    return button.path("callback_data").asText();
                }
            }
        }
        throw new AssertionError("no button " + prefix + " in " + message);
    }

    @Test
    void everyUserIsStoredOnFirstContactAndTheSwitchAndBlacklistStopDispatch() throws Exception {
        long user = newUser();
        long banned = newUser();
        userSays(MAIN, user, user, "Ann", "chatId");
        awaitText(MAIN, user, 0, String.valueOf(user));
        assertThat(userService.queryUser(user)).isNotNull();

        String blackList = sysConfigService.getStrValueNoCache("user_black_list", null);
        String switchValue = sysConfigService.getStrValueNoCache("switch_game_bot", null);
        LoadingCache<?, ?> switchCache = (LoadingCache<?, ?>) ReflectionTestUtils.getField(
                (Object) AopTestUtils.getUltimateTargetObject(sysConfigService), "commonCacheOfTwoMinutes");
        try {
            sysConfigService.upsertConfig("user_black_list", "[" + banned + "]");
            sysConfigService.invalidCache("user_black_list");
            userSays(MAIN, banned, banned, "Bob", "chatId");
            for (int i = 0; i < 100 && userService.queryUser(banned) == null; i++) {
                Thread.sleep(50);
            }
            assertThat(userService.queryUser(banned)).isNotNull();
            sysConfigService.upsertConfig("switch_game_bot", "false");
            switchCache.invalidate("switch_game_bot");
            userSays(MAIN, user, user, "Ann", "chatId");
            quiet();
            assertThat(chat(MAIN, banned)).isEmpty();
            assertThat(chat(MAIN, user)).hasSize(1);
        } finally {
            restore("user_black_list", blackList);
            restore("switch_game_bot", switchValue);
            switchCache.invalidate("switch_game_bot");
        }
    }

    void restore(String key, String value) {
        if (value == null) {
            sysConfigService.deleteConfig(key);
        } else {
            sysConfigService.upsertConfig(key, value);
        }
        sysConfigService.invalidCache(key);
    }

    @Test
    void privateStartHelpAndChatIdAnswerAndGroupsEchoTheirId() throws Exception {
        long user = newUser();
        open(user);
        userSays(MAIN, user, user, "Ann", "/start");
        JsonNode welcome = awaitText(MAIN, user, 0, "ann");
        assertThat(welcome.path("reply_markup").path("inline_keyboard").get(0).get(0).path("url").asText())
                .isEqualTo("https://t.me/game_bot?startgroup=true");
        userSays(MAIN, user, user, "Ann", "/help");
        awaitText(MAIN, user, 1, "/begin");
        userSays(MAIN, user, user, "Ann", "/chatId");
        awaitText(MAIN, user, 2, String.valueOf(user));

        long group = newGroup();
        userSays(MAIN, group, user, "Ann", "@game_bot chatId");
        awaitText(MAIN, group, 0, String.valueOf(group));
    }

    @Test
    void theChosenLanguageServesLaterTextsInPrivateAndInGroups() throws Exception {
        long user = newUser();
        open(user);
        userSays(MAIN, user, user, "Ann", "/setlanguage");
        JsonNode picker = awaitText(MAIN, user, 0, "Please select your preferred language");
        userPresses(MAIN, user, picker.path("message_id").asLong(), user, "Ann", button(picker, "/language^en_US_P"));
        awaitText(MAIN, user, 1, "Language preference saved!");
        userSays(MAIN, user, user, "Ann", "/start");
        awaitText(MAIN, user, 1, "Welcome to the game bot");

        long group = newGroup();
        long other = newUser();
        open(group);
        userSays(MAIN, group, user, "Ann", "/setlanguage");
        picker = awaitText(MAIN, group, 0, "Please select your preferred language");
        userPresses(MAIN, group, picker.path("message_id").asLong(), user, "Ann", button(picker, "/language^en_US_G"));
        awaitText(MAIN, group, 1, "Group language has been set!");
        userSays(MAIN, group, other, "Cid", "/help");
        awaitText(MAIN, group, 1, "*Help*");
    }

    @Test
    void balanceAndSignInButtonsAnswerWithinTheirLimits() throws Exception {
        long user = newUser();
        long group = newGroup();
        open(group);
        userSays(MAIN, group, user, "Ann", "/begin");
        JsonNode menu = await(MAIN, group, 0, entry -> entry.has("reply_markup"));
        long menuId = menu.path("message_id").asLong();

        userPresses(MAIN, group, menuId, user, "Ann", "/check_balance");
        awaitText(MAIN, group, 0, "当前余额");
        userPresses(MAIN, group, menuId, user, "Ann", "/sign_money");
        awaitText(MAIN, group, 0, "签到成功");
        userPresses(MAIN, group, menuId, user, "Ann", "/sign_money");
        awaitText(MAIN, group, 0, "内限定签到一次");

        AccountModel account = accountService.queryAccount(user);
        assertThat(accountService.updateAccount(user, "3000000000", account.getCash())).isTrue();
        userPresses(MAIN, group, menuId, user, "Ann", "/sign_money");
        awaitText(MAIN, group, 0, "您当前的资金充足");
    }

    @Test
    void theBotGreetsAGroupThatAddsIt() throws Exception {
        long group = newGroup();
        long user = newUser();
        ObjectNode update = JSON.createObjectNode();
        ObjectNode member = update.putObject("my_chat_member");
        member.putObject("chat").put("id", group).put("type", "supergroup").put("title", "g");
        member.putObject("from").put("id", user).put("is_bot", false).put("first_name", "Ann");
        member.put("date", System.currentTimeMillis() / 1000);
        member.putObject("old_chat_member").put("status", "left")
                .putObject("user").put("id", 100000001L).put("is_bot", true).put("first_name", "bot");
        member.putObject("new_chat_member").put("status", "member")
                .putObject("user").put("id", 100000001L).put("is_bot", true).put("first_name", "bot");
        postUpdate(update);
        awaitText(MAIN, group, 0, "请设置我为管理员");
    }

    static void postUpdate(ObjectNode update) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TELEGRAM.port() + "/stub/" + MAIN + "/update"))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(update))).build();
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aCommandInAChatNotOpenGetsTheRefusalUntilTheLicenceRouteOpensIt() throws Exception {
        long group = newGroup();
        long user = newUser();
        userSays(MAIN, group, user, "Ann", "/help");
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
            assertThat(get("/callback/setAdmin/" + user + "/false")).isEqualTo("true");
            assertThat(sysConfigService.getStrValueNoCache("ADMIN_CHARGE_USER_IDS", "")).endsWith(String.valueOf(user));
        } finally {
            restore("ADMIN_CHARGE_USER_IDS", admins);
        }
        assertThat(get("/callback/updateExcludeUserRank/" + user + "/false")).isEqualTo("true");
        assertThat(sysConfigService.queryExcludeRankUserIds(false)).contains(user);
        assertThat(get("/callback/updateExcludeUserRank/" + user + "/true")).isEqualTo("true");
        assertThat(sysConfigService.queryExcludeRankUserIds(false)).doesNotContain(user);
    }
}
