/*
 * Starts the Go game's Telegram bot at application startup and keeps the client in a public static
 * field shared by every caller. After Spring injects the handlers, services and properties, init
 * checks the switch. It then builds either a polling client or a webhook client, gives it every
 * GoHandler, and registers it with TelegramBotsApi. getWebHookClient returns that same static
 * client, but only if it is the webhook type.
 */
package com.brabevia.game_bot.sender;

import com.brabevia.game_bot.client.TelegramGoBotClient;
import com.brabevia.game_bot.client.TelegramGoBotClientOfWebHook;
import com.brabevia.game_bot.gogame.GoHandler;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.scheduler.GoSchedulerJob;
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
public class TelegramGoSender {
    private static final Logger log = LoggerFactory.getLogger(TelegramGoSender.class);
    /**
     * telegram机器人
     */
    public static DefaultAbsSender telegramBotClient;

    /**
     * All GoHandler beans found by Spring; init passes this list to the client before registration
     * so updates can be dispatched.
     */
    @Autowired
    private List<GoHandler> handlers;

    @Autowired
    private UserService userService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private GoSchedulerJob goSchedulerJob;

    @Autowired
    private GoScoreService goScoreService;

    /**
     * The Telegram Bot API base URL, the library's own unless a stand-in is named.
     */
    @Value("${telegram.api.url}")
    private String telegramApiUrl;
    @Value("${go.bot.token}")
    private String token;
    @Value("${go.bot.username}")
    private String username;
    /**
     * Defaults to false, so long polling is used unless this property is set to true.
     */
    @Value("${go.bot.webhook:false}")
    private boolean goWebhook;
    @Value("${go.bot.webhook.url}")
    private String goWebhookUrl;
    @Value("${go.bot.webhook.botPath}")
    private String goWebhookBotPath;
    /**
     * When false, init skips all setup and getWebHookClient keeps returning null.
     */
    @Value("${go.bot.webhook.switch}")
    private boolean switchOn;

    /**
     * Invoked once by Spring after injection. Exceptions are logged, not rethrown, so startup
     * continues without a working Go bot. The static field is assigned before registerBot, so it
     * may hold an unregistered client.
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
            // Polling branch: the DefaultBotSession pulls updates from Telegram, so none of the
            // webhook properties are used.
            if (!goWebhook) {
                // 未启用webhook，使用长轮询
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                telegramBotClient = new TelegramGoBotClient(defaultBotOptions, token, username, userService, goScoreService, goSchedulerJob, sysConfigService);
                ((TelegramGoBotClient)telegramBotClient).registerHandler(handlers);
                // Handlers were attached on the previous line so that none are missing once the
                // polling session begins.
                botsApi.registerBot((TelegramGoBotClient)telegramBotClient);
            }else{
                // The webhook constructor takes the bot path and orders the config service before
                // the scheduler job, unlike the polling one.
                telegramBotClient = new TelegramGoBotClientOfWebHook(defaultBotOptions, token, username, goWebhookBotPath, userService, goScoreService, sysConfigService, goSchedulerJob);
                ((TelegramGoBotClientOfWebHook)telegramBotClient).registerHandler(handlers);
                SetWebhook setWebhook = SetWebhook.builder().url(goWebhookUrl).build();
                Webhook webhook = new ServerlessWebhook();
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class, webhook);
                // Sends the SetWebhook to Telegram with the configured URL; ServerlessWebhook
                // keeps the library from opening a local server.
                botsApi.registerBot((TelegramGoBotClientOfWebHook) telegramBotClient,setWebhook);
            }
            log.info("TelegramBot Go初始化成功");
        }catch (Exception ex){
            log.error("TelegramBot Go初始化失败", ex);
        }
    }

    /**
     * The static client is returned only when it is the webhook type; otherwise null, including
     * when the switch is off.
     */
    public TelegramGoBotClientOfWebHook getWebHookClient() {
        if (telegramBotClient instanceof TelegramGoBotClientOfWebHook) {
            return (TelegramGoBotClientOfWebHook) telegramBotClient;
        }
        return null;
    }
}
