/*
 * Starts the Telegram bot once at startup and makes it available to the rest of the application.
 * After Spring injects the services, init builds either a long-polling client or a webhook client
 * from the bot.* settings. It gives that client the injected games, callback handlers and action
 * service, registers it with the library and stores it in a static field. The two bean methods and
 * getWebHookClient read that field, so they see whatever init left there. That is null when the
 * switch is off or construction failed, or a client whose registration may have failed, since
 * errors are only logged.
 */
package com.brabevia.game_bot.sender;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.client.TelegramBotClient;
import com.brabevia.game_bot.client.TelegramBotClientOfWebHook;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.ActionService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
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
     * Static and public, and written only by init. The mode is told apart by the runtime class:
     * TelegramBotClient for polling, TelegramBotClientOfWebHook for the webhook.
     */
    public static DefaultAbsSender telegramBotClient;
    /**
     * Holds every Game bean in the context; the same list goes to whichever client init builds.
     */
    @Autowired
    private List<Game> games;
    @Autowired
    private List<CallBackHandler> callbacks;
    @Autowired
    private UserService userService;
    @Autowired
    private GameService gameService;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SchedulerJob schedulerJob;
    /**
     * Spring injects a proxy here and resolves the real ActionService on its first method call.
     */
    @Autowired
    @Lazy
    private ActionService actionService;
    /**
     * The Telegram Bot API base URL, the library's own unless a stand-in is named.
     */
    @Value("${telegram.api.url}")
    private String telegramApiUrl;
    /**
     * Has no default after the colon, unlike bot.webhook and bot.webhook.switch.
     */
    @Value("${bot.token}")
    private String token;
    @Value("${bot.username}")
    private String username;

    /**
     * false, the default, selects long polling; true selects the webhook client.
     */
    @Value("${bot.webhook:false}")
    private boolean botWebhook;
    @Value("${bot.webhook.url}")
    private String botWebhookUrl;
    @Value("${bot.webhook.botPath}")
    private String botWebhookBotPath;
    /**
     * Defaults to true. When false, init returns before building anything, so telegramBotClient
     * stays null and both beans below yield null.
     */
    @Value("${bot.webhook.switch:true}")
    private boolean switchOn;

    @PostConstruct
    public void init() {
        if (!switchOn){
            return;
        }
        try {
            DefaultBotOptions defaultBotOptions = new DefaultBotOptions();
            defaultBotOptions.setBaseUrl(telegramApiUrl);
            // Caps the sender's thread pool at 10.
            defaultBotOptions.setMaxThreads(10);

            if (!botWebhook) {
                // Polling mode. registerBot below starts the DefaultBotSession, so games, buttons
                // and the action service are attached to the client before that call.
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                telegramBotClient = new TelegramBotClient(defaultBotOptions, token, username
                        , userService, schedulerJob, sysConfigService, accountService, transactionService);
                ((TelegramBotClient) telegramBotClient).registerGames(games);
                ((TelegramBotClient) telegramBotClient).registerButtons(callbacks);
                ((TelegramBotClient) telegramBotClient).setActionService(actionService);
                botsApi.registerBot(((TelegramBotClient) telegramBotClient));
            } else {
                // Unlike the polling client, this one also receives gameService and the bot path.
                telegramBotClient = new TelegramBotClientOfWebHook(defaultBotOptions, token, username, botWebhookBotPath
                        , userService, schedulerJob, sysConfigService, gameService, accountService,
                        transactionService);
                ((TelegramBotClientOfWebHook) telegramBotClient).registerGames(games);
                ((TelegramBotClientOfWebHook) telegramBotClient).registerButtons(callbacks);
                ((TelegramBotClientOfWebHook) telegramBotClient).setActionService(actionService);
                // This is the URL Telegram is told to deliver updates to, sent during registerBot.
                SetWebhook setWebhook = SetWebhook.builder()
                        .url(botWebhookUrl)
                        .build();
                // ServerlessWebhook starts no HTTP server of its own.
                Webhook webhook = new ServerlessWebhook();
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class, webhook);
                botsApi.registerBot(((TelegramBotClientOfWebHook) telegramBotClient), setWebhook);
            }
        }catch (Exception ex){
            // Any failure is logged and swallowed, so startup continues. If the failure came
            // during registration, telegramBotClient already holds the client.
            log.error("TelegramBot初始化失败", ex);
        }
    }

    /**
     * The main bot's client, under the name the web API asks for it (BaseController).
     */
    @Bean("dhPayClient")
    public DefaultAbsSender dhPayClient() {
        // Returns the static field as it stands when Spring calls this method. The result is null
        // if init was skipped or failed before assignment.
        return telegramBotClient;
    }

    /**
     * The main bot's message sender, for the web API and the multi-step input.
     */
    @Bean
    public MessageSender mainMessageSender() {
        // Checks for the polling client first. Otherwise it falls back to the webhook client, or
        // to null if neither was built.
        if (telegramBotClient instanceof TelegramBotClient client) {
            return client.getMessageSender();
        }
        TelegramBotClientOfWebHook webHookClient = getWebHookClient();
        return webHookClient != null ? webHookClient.getMessageSender() : null;
    }

    public TelegramBotClientOfWebHook getWebHookClient(){
        // Returns null in polling mode or when no client was built.
        if (telegramBotClient instanceof TelegramBotClientOfWebHook) {
            return (TelegramBotClientOfWebHook) telegramBotClient;
        }
        return null;
    }

}
