/*
 * Creates the Reversi game's Telegram bot client during Spring startup and keeps it in a public
 * static field for other code to use when sending. init is gated by a switch property. It builds
 * shared bot options, then registers either a polling client with DefaultBotSession or a webhook
 * client with a SetWebhook request. In both cases the injected ReversiHandler beans are attached
 * first. getWebHookClient returns the client only in webhook mode.
 */
package com.brabevia.game_bot.sender;

import com.brabevia.game_bot.client.TelegramReversiBotClient;
import com.brabevia.game_bot.client.TelegramReversiBotClientOfWebHook;
import com.brabevia.game_bot.reversi.ReversiHandler;
import com.brabevia.game_bot.reversi.service.ReversiScoreService;
import com.brabevia.game_bot.scheduler.ReversiSchedulerJob;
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

/**
 * 送信器
 *
 */
@Component
public class TelegramReversiSender {
    private static final Logger log = LoggerFactory.getLogger(TelegramReversiSender.class);
    /**
     * telegram机器人
     */
    public static DefaultAbsSender telegramBotClient;

    /**
     * All ReversiHandler beans in the context; init gives this list to registerHandler on
     * whichever client it builds.
     */
    @Autowired
    private List<ReversiHandler> handlers;

    @Autowired
    private UserService userService;

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * The scheduler job and score service go into both client constructors, which take them in
     * different argument positions.
     */
    @Autowired
    private ReversiSchedulerJob gomokuSchedulerJob;

    @Autowired
    private ReversiScoreService gomokuScoreService;

    /**
     * The Telegram Bot API base URL, the library's own unless a stand-in is named.
     */
    @Value("${telegram.api.url}")
    private String telegramApiUrl;
    @Value("${reversi.bot.token}")
    private String token;
    @Value("${reversi.bot.username}")
    private String username;
    /**
     * Defaults to false, which keeps the bot on long polling unless the property enables webhooks.
     */
    @Value("${reversi.bot.webhook:false}")
    private boolean gomokuWebhook;
    @Value("${reversi.bot.webhook.url}")
    private String gomokuWebhookUrl;
    @Value("${reversi.bot.webhook.botPath}")
    private String gomokuWebhookBotPath;
    /**
     * When false, init exits before building anything, and getWebHookClient returns null.
     */
    @Value("${reversi.bot.webhook.switch}")
    private boolean switchOn;

    /**
     * Runs once after injection. Any failure is logged and swallowed, so the application starts
     * even if the bot cannot connect. Because the static field is assigned before registerBot, it
     * can hold a client that was not registered.
     */
    @PostConstruct
    public void init() {
        if (!switchOn) {
            return;
        }
        try {
            DefaultBotOptions defaultBotOptions = new DefaultBotOptions();
            defaultBotOptions.setBaseUrl(telegramApiUrl);
            defaultBotOptions.setMaxThreads(40);
            // Polling mode: DefaultBotSession fetches updates from Telegram, so the webhook URL
            // and bot path go unused.
            if (!gomokuWebhook) {
                // 未启用webhook，使用长轮询
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                telegramBotClient = new TelegramReversiBotClient(defaultBotOptions, token, username, userService, gomokuScoreService, gomokuSchedulerJob, sysConfigService);
                ((TelegramReversiBotClient)telegramBotClient).registerHandler(handlers);
                // Registering after registerHandler means handlers are already in place when
                // updates start arriving.
                botsApi.registerBot((TelegramReversiBotClient)telegramBotClient);
            }else{
                telegramBotClient = new TelegramReversiBotClientOfWebHook(defaultBotOptions, token, username, gomokuWebhookBotPath, userService, gomokuScoreService, sysConfigService, gomokuSchedulerJob);
                ((TelegramReversiBotClientOfWebHook)telegramBotClient).registerHandler(handlers);
                // Telegram is asked to post updates to this URL; ServerlessWebhook opens no local
                // server.
                SetWebhook setWebhook = SetWebhook.builder().url(gomokuWebhookUrl).build();
                Webhook webhook = new ServerlessWebhook();
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class, webhook);
                botsApi.registerBot((TelegramReversiBotClientOfWebHook) telegramBotClient,setWebhook);
            }
            log.info("TelegramBot Reversi初始化成功");
        }catch (Exception ex){
            log.error("TelegramBot Reversi初始化失败", ex);
        }
    }

    /**
     * Narrows the shared static client to the webhook type. The result is null for polling mode,
     * when the switch is off, or before init has run.
     */
    public TelegramReversiBotClientOfWebHook getWebHookClient() {
        if (telegramBotClient instanceof TelegramReversiBotClientOfWebHook) {
            return (TelegramReversiBotClientOfWebHook) telegramBotClient;
        }
        return null;
    }
}
