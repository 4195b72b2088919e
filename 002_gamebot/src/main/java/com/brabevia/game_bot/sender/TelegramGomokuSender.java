/*
 * Configures and registers the Gomoku game's Telegram bot when the Spring context starts, then
 * exposes the client through a public static field. init is the single entry point. It returns
 * early if the switch is off. Otherwise it builds bot options and chooses long polling or a
 * webhook. Either way it hands all GomokuHandler beans to the new client before registering it.
 * getWebHookClient narrows the static client to the webhook type or returns null.
 */
package com.brabevia.game_bot.sender;

import com.brabevia.game_bot.client.TelegramGomokuBotClient;
import com.brabevia.game_bot.client.TelegramGomokuBotClientOfWebHook;
import com.brabevia.game_bot.gomoku.GomokuHandler;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.scheduler.GomokuSchedulerJob;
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
public class TelegramGomokuSender {
    private static final Logger log = LoggerFactory.getLogger(TelegramGomokuSender.class);
    /**
     * telegram机器人
     */
    public static DefaultAbsSender telegramBotClient;

    /**
     * Every GomokuHandler bean Spring finds; the same list goes to either client type in init.
     */
    @Autowired
    private List<GomokuHandler> handlers;

    @Autowired
    private UserService userService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private GomokuSchedulerJob gomokuSchedulerJob;

    @Autowired
    private GomokuScoreService gomokuScoreService;

    /**
     * The Telegram Bot API base URL, the library's own unless a stand-in is named.
     */
    @Value("${telegram.api.url}")
    private String telegramApiUrl;
    @Value("${gomoku.bot.token}")
    private String token;
    @Value("${gomoku.bot.username}")
    private String username;
    /**
     * If the property is absent this is false, and init takes the polling branch.
     */
    @Value("${gomoku.bot.webhook:false}")
    private boolean gomokuWebhook;
    @Value("${gomoku.bot.webhook.url}")
    private String gomokuWebhookUrl;
    @Value("${gomoku.bot.webhook.botPath}")
    private String gomokuWebhookBotPath;
    /**
     * Turning this off makes init return immediately, so no Gomoku client is created by this
     * class.
     */
    @Value("${gomoku.bot.webhook.switch}")
    private boolean switchOn;

    /**
     * Called once after injection. All setup exceptions are caught and logged, so the application
     * keeps running without the bot. The static field, set before registerBot, may then point to a
     * client whose registration failed.
     */
    @PostConstruct
    public void init() {
        if (!switchOn) {
            return;
        }
        try {
            DefaultBotOptions defaultBotOptions = new DefaultBotOptions();
            defaultBotOptions.setBaseUrl(telegramApiUrl);
            // Sets the bot options' thread pool to 40 threads.
            defaultBotOptions.setMaxThreads(40);
            // Long polling needs no public endpoint, because DefaultBotSession requests updates
            // from Telegram itself.
            if (!gomokuWebhook) {
                // 未启用webhook，使用长轮询
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                telegramBotClient = new TelegramGomokuBotClient(defaultBotOptions, token, username, userService, gomokuScoreService, gomokuSchedulerJob, sysConfigService);
                ((TelegramGomokuBotClient)telegramBotClient).registerHandler(handlers);
                // Handlers are registered before this call so they are present before the session
                // starts producing updates.
                botsApi.registerBot((TelegramGomokuBotClient)telegramBotClient);
            }else{
                telegramBotClient = new TelegramGomokuBotClientOfWebHook(defaultBotOptions, token, username, gomokuWebhookBotPath, userService, gomokuScoreService, sysConfigService, gomokuSchedulerJob);
                ((TelegramGomokuBotClientOfWebHook)telegramBotClient).registerHandler(handlers);
                // Only this branch uses the webhook URL, which is the address Telegram is asked to
                // post updates to.
                SetWebhook setWebhook = SetWebhook.builder().url(gomokuWebhookUrl).build();
                Webhook webhook = new ServerlessWebhook();
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class, webhook);
                botsApi.registerBot((TelegramGomokuBotClientOfWebHook) telegramBotClient,setWebhook);
            }
            log.info("TelegramBot Gomoku初始化成功");
        }catch (Exception ex){
            log.error("TelegramBot Gomoku初始化失败", ex);
        }
    }

    /**
     * Returns the client only when init created the webhook variant; null in polling mode, when
     * switched off, or before init.
     */
    public TelegramGomokuBotClientOfWebHook getWebHookClient() {
        if (telegramBotClient instanceof TelegramGomokuBotClientOfWebHook) {
            return (TelegramGomokuBotClientOfWebHook) telegramBotClient;
        }
        return null;
    }
}
