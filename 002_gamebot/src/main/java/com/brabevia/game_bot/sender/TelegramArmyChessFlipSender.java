/*
 * Builds the Telegram bot client for the army chess flip game when Spring starts, and stores it in
 * a public static field that other code can read. init runs once after injection. If the switch
 * property is off, it does nothing. Otherwise it sets up shared bot options and then either starts
 * a long-polling session or registers a webhook. In both modes it passes every injected handler to
 * the client before registering it. getWebHookClient returns that static client only when it was
 * built in webhook mode.
 */
package com.brabevia.game_bot.sender;

import com.brabevia.game_bot.armychessflip.ArmyChessFlipHandler;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
import com.brabevia.game_bot.client.TelegramArmyChessFlipBotClient;
import com.brabevia.game_bot.client.TelegramArmyChessFlipBotClientOfWebHook;
import com.brabevia.game_bot.scheduler.ArmyChessFlipSchedulerJob;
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
public class TelegramArmyChessFlipSender {
    private static final Logger log = LoggerFactory.getLogger(TelegramArmyChessFlipSender.class);
    /**
     * telegram机器人
     */
    public static DefaultAbsSender telegramBotClient;

    /**
     * Spring injects every ArmyChessFlipHandler bean here, and init passes the whole list to the
     * client's registerHandler whichever mode is used.
     */
    @Autowired
    private List<ArmyChessFlipHandler> handlers;

    @Autowired
    private UserService userService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private ArmyChessFlipSchedulerJob gomokuSchedulerJob;

    @Autowired
    private ArmyChessFlipScoreService gomokuScoreService;

    /**
     * The Telegram Bot API base URL, the library's own unless a stand-in is named.
     */
    @Value("${telegram.api.url}")
    private String telegramApiUrl;
    @Value("${army.chessflip.bot.token}")
    private String token;
    @Value("${army.chessflip.bot.username}")
    private String username;
    /**
     * Defaults to false when the property is absent, so long polling is used unless webhook mode
     * is set explicitly.
     */
    @Value("${army.chessflip.bot.webhook:false}")
    private boolean gomokuWebhook;
    @Value("${army.chessflip.bot.webhook.url}")
    private String gomokuWebhookUrl;
    @Value("${army.chessflip.bot.webhook.botPath}")
    private String gomokuWebhookBotPath;
    /**
     * When false, init returns at once, so no client is built and this class leaves the static
     * field unset.
     */
    @Value("${army.chessflip.bot.webhook.switch}")
    private boolean switchOn;

    /**
     * Runs once after injection. Any exception during setup is caught and logged, so the
     * application still starts without this bot. Because the static field is assigned before
     * registerBot, it may then hold a client that was never registered.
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
            if (!gomokuWebhook) {
                // 未启用webhook，使用长轮询
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                telegramBotClient = new TelegramArmyChessFlipBotClient(defaultBotOptions, token, username, userService, gomokuScoreService, gomokuSchedulerJob, sysConfigService);
                ((TelegramArmyChessFlipBotClient)telegramBotClient).registerHandler(handlers);
                // Handlers are registered first so they are in place before the polling session
                // starts delivering updates.
                botsApi.registerBot((TelegramArmyChessFlipBotClient)telegramBotClient);
            }else{
                telegramBotClient = new TelegramArmyChessFlipBotClientOfWebHook(defaultBotOptions, token, username, gomokuWebhookBotPath, userService, gomokuScoreService, sysConfigService, gomokuSchedulerJob);
                ((TelegramArmyChessFlipBotClientOfWebHook)telegramBotClient).registerHandler(handlers);
                SetWebhook setWebhook = SetWebhook.builder().url(gomokuWebhookUrl).build();
                Webhook webhook = new ServerlessWebhook();
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class, webhook);
                // The library's ServerlessWebhook opens no server here; registering with
                // SetWebhook asks Telegram to post updates to the configured URL.
                botsApi.registerBot((TelegramArmyChessFlipBotClientOfWebHook) telegramBotClient,setWebhook);
            }
            log.info("TelegramBot Reversi初始化成功");
        }catch (Exception ex){
            log.error("TelegramBot Reversi初始化失败", ex);
        }
    }

    /**
     * Returns the shared client only if init built it in webhook mode. It returns null when the
     * switch is off, when polling was chosen, or when init has not run, so callers must check for
     * null.
     */
    public TelegramArmyChessFlipBotClientOfWebHook getWebHookClient() {
        if (telegramBotClient instanceof TelegramArmyChessFlipBotClientOfWebHook) {
            return (TelegramArmyChessFlipBotClientOfWebHook) telegramBotClient;
        }
        return null;
    }
}
