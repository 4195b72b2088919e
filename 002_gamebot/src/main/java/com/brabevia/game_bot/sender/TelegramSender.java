/*
 * At startup, unless bot.webhook.switch is false, builds one Telegram bot client with 40 worker
 * threads and registers every injected Game and CallBackHandler bean on it. It then registers the
 * client with TelegramBotsApi, using long polling or a webhook depending on bot.webhook. The
 * client is kept in a public static field so other code can reach it. Setup errors are logged and
 * swallowed, so the application still starts, with that field either unset or holding a client
 * that never finished registering.
 */
package com.brabevia.game_bot.sender;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.client.TelegramBotClient;
import com.brabevia.game_bot.client.TelegramBotClientOfWebHook;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.updates.SetWebhook;
import org.telegram.telegrambots.meta.generics.Webhook;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;
import org.telegram.telegrambots.updatesreceivers.ServerlessWebhook;

@Component
public class TelegramSender {

    private static final Logger log = LoggerFactory.getLogger(TelegramSender.class);

    /**
     * Null until init assigns it, and it stays null when the switch is off. It holds either a
     * TelegramBotClient or a TelegramBotClientOfWebHook, so callers must check the type before
     * casting.
     */
    public static DefaultAbsSender telegramBotClient;

    @Autowired
    private List<Game> games;

    @Autowired
    private List<CallBackHandler> callbacks;

    @Autowired
    private UserService userService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private SchedulerJob schedulerJob;

    @Value("${bot.token}")
    private String token;

    @Value("${bot.username}")
    private String username;

    /**
     * Defaults to false, so long polling is used when the property is absent.
     */
    @Value("${bot.webhook:false}")
    private boolean botWebhook;

    @Value("${bot.webhook.url}")
    private String botWebhookUrl;

    @Value("${bot.webhook.botPath}")
    private String botWebhookBotPath;

    @Value("${bot.webhook.switch}")
    private boolean switchOn;


    @PostConstruct
    public void init() {

        // With the switch off no client is built, and getWebHookClient returns null.
        if (!switchOn) {
            return;
        }

        try {
            DefaultBotOptions defaultBotOptions = new DefaultBotOptions();
            defaultBotOptions.setMaxThreads(40);

            if (!botWebhook) {
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                telegramBotClient = new TelegramBotClient(defaultBotOptions, token, username, userService, schedulerJob, sysConfigService);
                ((TelegramBotClient) telegramBotClient).registerGames(games);
                ((TelegramBotClient) telegramBotClient).registerButtons(callbacks);
                // Games and buttons are registered before registerBot, which starts the polling
                // session, so handlers are in place before the first update arrives.
                botsApi.registerBot(((TelegramBotClient) telegramBotClient));
            } else {
                telegramBotClient = new TelegramBotClientOfWebHook(defaultBotOptions, token, username,
                        botWebhookBotPath, userService, schedulerJob, sysConfigService);
                ((TelegramBotClientOfWebHook) telegramBotClient).registerGames(games);
                ((TelegramBotClientOfWebHook) telegramBotClient).registerButtons(callbacks);
                // Tells Telegram which public URL to post updates to; the bot path was given to
                // the client when it was built.
                SetWebhook setWebhook = SetWebhook.builder().url(botWebhookUrl).build();
                // A ServerlessWebhook starts no HTTP server of its own, so the application's own
                // endpoint must hand incoming updates to the client, which getWebHookClient gives
                // access to.
                Webhook webhook = new ServerlessWebhook();
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class, webhook);
                botsApi.registerBot(((TelegramBotClientOfWebHook)telegramBotClient), setWebhook);

            }
        } catch (Exception ex) {
            // Not rethrown, so a bad token or network failure only shows up in the log.
            log.error("TelegramBot初始化失败", ex);
        }
    }

    /**
     * Returns null in polling mode, when the switch is off, or when init failed before assigning
     * the client.
     */
    public TelegramBotClientOfWebHook getWebHookClient() {
        if (telegramBotClient instanceof TelegramBotClientOfWebHook) {
            return ((TelegramBotClientOfWebHook) telegramBotClient);
        } else {
            return null;
        }
    }

}
