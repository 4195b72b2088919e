/*
 * The main bot's pay screens are driven in private chats. say sends text and press clicks an
 * inline button found by its label; both note the chat log size first and wait for the next entry
 * containing a fragment. Because no order gets paid, the tests check order state and amount
 * through orders(), the prices shown in captions, and the balance debits for purchases the balance
 * can cover. Tests that change balances or config put them back in finally blocks.
 */
package com.brabevia.game_bot.games.nongame;

import static org.assertj.core.api.Assertions.assertThat;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.models.orders.OrderModel;
import com.brabevia.game_bot.models.orders.OrderState;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.OrderService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The pay screens of the main bot in a private chat, from the program's start through the Bot API
 * stand-in: user centre, recharge, premium, stars, credit packs and the admin commands of their
 * prices. The payment gateway and gift API stand-ins leave every order unpaid.
 */
class PayScreensTest extends BotIntegrationTest {

    /**
     * Token of the main bot, whose chat log every helper reads.
     */
    static final String MAIN = "100000001:main-bot-token";
    /**
     * Test users get ids above this base.
     */
    static final long BASE = 14000000L;

    @LocalServerPort
    int port;
    @Autowired
    AccountService accountService;
    @Autowired
    OrderService orderService;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    SchedulerJob schedulerJob;

    /** A new user of this test's range with an opened private chat (the licence covers private chats too). */
    long newUser() throws Exception {
        // nextLong(1, 99999) excludes the upper bound, so ids fall from 14000001 to 14099998.
        long user = BASE + ThreadLocalRandom.current().nextLong(1, 99999);
        openChat(port, user);
        return user;
    }

    static String name(long user) {
        return "u" + user;
    }

    /** Presses the labelled button of the entry and waits for the next entry with the text fragment. */
    JsonNode press(long user, JsonNode entry, String label, String fragment) {
        // Recording the log size first makes awaitText match only entries written after this
        // press.
        int seen = chat(MAIN, user).size();
        // button(entry, label) takes the callback data of the labelled button, and the press must
        // return an update.
        assertThat(userPresses(MAIN, user, entry.path("message_id").asLong(), user, name(user), button(entry, label))).isNotNull();
        return awaitText(MAIN, user, seen, fragment);
    }

    JsonNode say(long user, String text, String fragment) {
        int seen = chat(MAIN, user).size();
        userSays(MAIN, user, user, name(user), text);
        return awaitText(MAIN, user, seen, fragment);
    }

    List<OrderModel> orders(long user) {
        // The first page of the user's order history, ten orders at most.
        return orderService.queryHistory(user, 1, 10);
    }

    @Test
    void userCentreShowsTheBalanceAndItsButtonOrTheReplyKeyboardTextOpensTheRechargeMenu() throws Exception {
        long user = newUser();
        // A new user's centre shows its id, its @username and a USDT balance of 0.
        JsonNode centre = say(user, "/user_center", "用户id：" + user);
        assertThat(centre.path("text").asText()).contains("@" + name(user)).contains("USDT：0");
        press(user, centre, "充值", "请选择你要充值的类型");
        // The reply-keyboard text opens the same centre as the command does.
        assertThat(say(user, "ℹ️ 个人中心", "用户id：").path("text").asText()).contains(String.valueOf(user));
    }

    @Test
    void rechargeMakesAnUnpaidOrderForAnAmountButtonOrATypedAmountAndCancelsIt() throws Exception {
        long user = newUser();
        JsonNode menu = press(user, say(user, "/recharge", "请选择你要充值的类型"), "USDT充值", "请选择充值金额");
        // Choosing 20U yields a photo whose caption shows the amount in backticks, along with one
        // INIT order of "20".
        JsonNode order = press(user, menu, "20U", "TStandInPaymentGatewayAddress");
        assertThat(order.path("kind").asText()).isEqualTo("photo");
        assertThat(order.path("caption").asText()).contains("`20`");
        assertThat(orders(user)).singleElement().satisfies(o -> {
            assertThat(o.getState()).isEqualTo(OrderState.INIT);
            assertThat(o.getMoney()).isEqualTo("20");
        });
        // Cancelling is answered with a callback answer, not a new message.
        JsonNode cancelled = press(user, order, "取消订单", "订单已取消");
        assertThat(cancelled.path("kind").asText()).isEqualTo("callback_answer");

        menu = press(user, say(user, "/recharge", "请选择你要充值的类型"), "USDT充值", "请选择充值金额");
        press(user, menu, "自定义金额", "请输入充值金额");
        // 0.5 is refused, while 2.5 makes a second order, so the history holds two.
        say(user, "0.5", "金额错误");
        assertThat(say(user, "2.5", "TStandInPaymentGatewayAddress").path("caption").asText()).contains("`2.5`");
        assertThat(orders(user)).hasSize(2);
    }

    @Test
    void premiumForYourselfIsPaidFromTheBalanceOrByAnOrderWhenShort() throws Exception {
        long user = newUser();
        JsonNode screen = say(user, "/premium", "当前会员实时价格");
        assertThat(screen.path("kind").asText()).isEqualTo("animation");
        JsonNode months = press(user, screen, "为自己开通", "请选择为此用户开通会员的时间");
        // A new balance of 0 cannot cover 3 months at 16.00. Paying in USDT then creates a single
        // INIT order.
        JsonNode shortOf = press(user, months, "3个月", "余额不足");
        assertThat(shortOf.path("caption").asText()).contains("开通会员时长：3 个月").contains("`16.00`");
        JsonNode toPay = press(user, shortOf, "USDT支付", "TStandInPaymentGatewayAddress");
        assertThat(toPay.path("caption").asText()).contains("`16.00`");
        assertThat(orders(user)).singleElement().extracting(OrderModel::getState).isEqualTo(OrderState.INIT);

        String cash = accountService.queryAccount(user).getCash();
        // The old cash value is passed along with the new value 100, matching how updateAccount is
        // called elsewhere.
        assertThat(accountService.updateAccount(user, "100", cash)).isTrue();
        months = press(user, screen, "为自己开通", "请选择为此用户开通会员的时间");
        // Six months are paid from the balance: 100 falls to 79.00, so this duration costs 21.00.
        // One WAIT premium request is recorded.
        press(user, months, "6个月", "充值成功");
        assertThat(accountService.queryAccount(user).getCash()).isEqualTo("79.00");
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM premium_req WHERE user_id = ? AND month = 6 AND status = 'WAIT'",
                Integer.class, user)).isEqualTo(1);
    }

    @Test
    void premiumForOthersTakesTypedUsernamesOfKnownUsersAndRefusesUnknownOnes() throws Exception {
        long user = newUser();
        long friend = newUser();
        // The friend sends /start so the bot knows that username.
        say(friend, "/start", "");
        JsonNode screen = say(user, "/premium", "当前会员实时价格");
        press(user, screen, "为他人开通", "请输入需要开通 Premium");
        // An unknown username gets the does-not-exist reply.
        say(user, "@nobody_" + user, "不存在");

        press(user, screen, "为他人开通", "请输入需要开通 Premium");
        // Two usernames on separate lines give a count of 2. Twelve months for both come to 68.00,
        // which is the single order created.
        JsonNode several = say(user, "@" + name(user) + "\n@" + name(friend), "开通数量：2");
        JsonNode shortOf = press(user, several, "12个月", "余额不足");
        assertThat(shortOf.path("text").asText()).contains("@" + name(friend)).contains("`68.00`");
        assertThat(orders(user)).singleElement().extracting(OrderModel::getMoney).isEqualTo("68.00");
    }

    @Test
    void aUserWithoutUsernameCannotBuyForThemself() throws Exception {
        long user = newUser();
        // The body has no username field, so this user has no username.
        ObjectNode body = JSON.createObjectNode().put("chat_id", user).put("user_id", user).put("first_name", "nameless").put("text", "/stars");
        int seen = chat(MAIN, user).size();
        userMessage(MAIN, body);
        JsonNode screen = awaitText(MAIN, user, seen, "星星");
        userPresses(MAIN, user, screen.path("message_id").asLong(), user, "nameless", button(screen, "为自己购买"));
        // The refusal comes back as a callback answer; the wait starts from before /stars.
        assertThat(awaitText(MAIN, user, seen, "请先在 Telegram 设置中设置用户名").path("kind").asText()).isEqualTo("callback_answer");
    }

    @Test
    void starsForYourselfWithAFixedOrACustomCountMakeOrdersWhenTheBalanceIsShort() throws Exception {
        long user = newUser();
        JsonNode screen = say(user, "/stars", "星星");
        JsonNode counts = press(user, screen, "为自己购买", "请选择为此用户购买星星");
        JsonNode shortOf = press(user, counts, "100星星", "余额不足");
        // 100 stars cost 2.00, which the empty balance cannot cover.
        assertThat(shortOf.path("caption").asText()).contains("星星数量：100 个").contains("`2.00`");

        counts = press(user, screen, "为自己购买", "请选择为此用户购买星星");
        press(user, counts, "自定义", "请输入你需要购买星星的数量");
        // 49 and the fraction 60.5 are refused, while 3001 reaches confirmation.
        say(user, "49", "星星数量错误");
        say(user, "60.5", "星星数量错误");
        JsonNode confirm = say(user, "3001", "购买星星数量：3001");
        JsonNode custom = press(user, confirm, "确认", "余额不足");
        // 3001 stars cost 52.52. Each short purchase leaves its own order.
        assertThat(custom.path("caption").asText()).contains("`52.52`");
        assertThat(orders(user)).extracting(OrderModel::getMoney).containsExactlyInAnyOrder("2.00", "52.52");
    }

    @Test
    void buyPricesFromADecimalTopBalanceAndMakesAnOrderOfTheChosenPack() throws Exception {
        long user = newUser();
        say(user, "/start", "");
        // a balance with decimals, as the pay screens leave them, tops the ranking
        assertThat(accountService.updateAccount(user, "999999999999999999999999999999.50", accountService.queryAccount(user).getCash())).isTrue();
        // The finally block resets cash to 0 and ranks again, so no later test sees this user at
        // the top.
        try {
            schedulerJob.scheduleRank();
            // The test waits until the top of the ranking includes the user, then checks the user
            // is first.
            waitFor(() -> accountService.queryRankAndYourRank(user, 1).getLeft().stream().anyMatch(top -> top.getUserId() == user));
            assertThat(accountService.queryRankAndYourRank(user, 1).getLeft().get(0).getUserId()).isEqualTo(user);
            JsonNode packs = say(user, "/buy", "购买游戏币套餐");
            JsonNode order = press(user, packs, "10 U", "订单信息");
            assertThat(order.path("text").asText()).contains("10 USDT");
            // Searching from 0 finds the payment photo anywhere in the log, not only after the
            // order text.
            assertThat(awaitText(MAIN, user, 0, "TStandInPaymentGatewayAddress").path("kind").asText()).isEqualTo("photo");
            assertThat(orders(user)).singleElement().extracting(OrderModel::getMoney).isEqualTo("10");
        } finally {
            accountService.updateAccount(user, "0", accountService.queryAccount(user).getCash());
            schedulerJob.scheduleRank();
        }
    }

    @Test
    void theAdminSetsQueriesAndClearsTheUsdtPrices() throws Exception {
        long admin = newUser();
        // Both values are read past the cache so the finally block can put them back.
        String admins = sysConfigService.getStrValueNoCache("ADMIN_CHARGE_USER_IDS", null);
        String fraction = sysConfigService.getStrValueNoCache("GAME_BUY_CREDITS_FRACTION_OF_USDT_10", null);
        try {
            // The new user is appended to the comma-separated admin list; the cache is invalidated
            // so the change takes effect.
            sysConfigService.upsertConfig("ADMIN_CHARGE_USER_IDS", (admins == null ? "" : admins + ",") + admin);
            sysConfigService.invalidCache("ADMIN_CHARGE_USER_IDS");
            // usdt 11 gets the usage text, while usdt 10 with 1230000 and 5 is accepted. /buy then
            // shows 1230000 as 123万 and a button label with 5.
            say(admin, "/setUsdtBuy 11 100 5", "正确的格式是 /setUsdtBuy");
            say(admin, "/setUsdtBuy 10 1230000 5", "usdt = 10 设置成功");
            schedulerJob.scheduleRank();
            JsonNode packs = say(admin, "/buy", "购买游戏币套餐");
            assertThat(packs.path("text").asText()).contains("123万 / 10 U");
            button(packs, "/ 分5次提取");
            say(admin, "/setUsdtFractionBuy 10 abc", "正确的格式是 /setUsdtFractionBuy");
            // "abc" is refused and 3.5 is stored, and the query lists 10U -> 3.5.
            say(admin, "/setUsdtFractionBuy 10 3.5", "usdt = 10 设置成功");
            say(admin, "/queryUsdtBuy", "10U -> 3.5");
            say(admin, "/unSetUsdtBuy", "清除成功");
            // Clearing removes the key "10" from the fraction map, and /buy then shows a label
            // with 6.
            assertThat(sysConfigService.queryUsdtBuyFraction().getUsdtToFraction()).doesNotContainKey("10");
            button(say(admin, "/buy", "购买游戏币套餐"), "/ 分6次提取");
        } finally {
            // Puts back the admin list and the fraction as they were before the test.
            restore("ADMIN_CHARGE_USER_IDS", admins);
            restore("GAME_BUY_CREDITS_FRACTION_OF_USDT_10", fraction);
        }
    }
}
