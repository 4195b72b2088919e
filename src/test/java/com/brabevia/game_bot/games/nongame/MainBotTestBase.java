package com.brabevia.game_bot.games.nongame;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * Shared steps of this package's tests: the licence route, account set-up and playing users in the
 * main bot's chats through the stand-in.
 */
abstract class MainBotTestBase extends BotIntegrationTest {

    /**
     * The token selects the main bot's chat log for the chat helpers.
     */
    static final String BOT = "100000001:main-bot-token";
    /**
     * Messages are resolved in the default locale so they match the bot's replies.
     */
    static final Locale ZH = LocaleUtil.getDefault();

    @LocalServerPort
    int port;
    @Autowired
    UserService userService;
    @Autowired
    AccountService accountService;
    @Autowired
    SchedulerJob schedulerJob;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /** Opens a chat through the program's licence route. */
    void open(long chatId) {
        openChat(port, chatId);
    }

    /** Stores the user as on first contact and sets its cash and deposit. */
    void money(long userId, String name, String cash, String deposit) {
        User user = new User();
        // The username is the lowercased first name; the reply helper sends the same.
        user.setId(userId);
        user.setFirstName(name);
        user.setUserName(name.toLowerCase());
        user.setIsBot(false);
        userService.initUser(user);
        AccountModel account = accountService.queryAccount(userId);
        // The current cash and deposit are passed with the new ones, and the test fails if the
        // update reports false.
        assertTrue(accountService.updateAccountAndDeposit(userId, cash, account.getCash(), deposit, account.getDeposit()));
    }

    /** The scheduler bean itself, so a scheduled job runs at once on the test's thread. */
    SchedulerJob job() {
        return AopTestUtils.getUltimateTargetObject(schedulerJob);
    }

    AccountModel account(long userId) {
        return accountService.queryAccount(userId);
    }

    static String text(LanCode code, Object... args) {
        // Fills the message template with the arguments, as the bot's reply does.
        return String.format(I18nUtils.getMessage(code, ZH), args);
    }

    /** Says the text and waits for the first later entry of the chat that contains the fragment. */
    static JsonNode ask(long chatId, long userId, String name, String text, String fragment) {
        // Counts the entries first so only replies after this message can match.
        int seen = chat(BOT, chatId).size();
        userSays(BOT, chatId, userId, name, text);
        return awaitText(BOT, chatId, seen, fragment);
    }

    /** Says the text in a group as a reply to the given message and waits for the fragment. */
    static JsonNode reply(long group, long userId, String name, String text, long replyTo, String fragment) {
        int seen = chat(BOT, group).size();
        // reply_to_message_id makes the message a reply in a supergroup, which commands such as
        // /zz use to find their target.
        userMessage(BOT, JSON.createObjectNode().put("chat_id", group).put("chat_type", "supergroup").put("chat_title", "g")
                .put("user_id", userId).put("first_name", name).put("username", name.toLowerCase()).put("text", text)
                .put("reply_to_message_id", replyTo));
        return awaitText(BOT, group, seen, fragment);
    }
}
