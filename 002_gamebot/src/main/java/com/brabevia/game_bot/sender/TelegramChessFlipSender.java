/*
 * Creates the chess flip game's Telegram bot client at startup and publishes it through a public
 * static field for other code to send with. Spring calls init once after injection. init reads the
 * switch, then picks long polling or webhook mode from configuration. It builds the matching
 * client, attaches all injected ChessFlipHandler beans to it, and registers it with the library's
 * TelegramBotsApi. getWebHookClient exposes the client only when webhook mode built it.
 */
package com.brabevia.game_bot.sender;

import com.brabevia.game_bot.chessflip.ChessFlipHandler;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
import com.brabevia.game_bot.client.TelegramChessFlipBotClient;
import com.brabevia.game_bot.client.TelegramChessFlipBotClientOfWebHook;
import com.brabevia.game_bot.scheduler.ChessFlipSchedulerJob;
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
public class TelegramChessFlipSender {
    private static final Logger log = LoggerFactory.getLogger(TelegramChessFlipSender.class);
    /**
     * telegram机器人
     */
    public static DefaultAbsSender telegramBotClient;

    /**
     * Every ChessFlipHandler bean in the context; the list is handed to registerHandler in init
     * before the client is registered.
     */
    @Autowired
    private List<ChessFlipHandler> handlers;

    @Autowired
    private UserService userService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private ChessFlipSchedulerJob gomokuSchedulerJob;

    @Autowired
    private ChessFlipScoreService gomokuScoreService;

    /**
     * The Telegram Bot API base URL, the library's own unless a stand-in is named.
     */
    @Value("${telegram.api.url}")
    private String telegramApiUrl;
    @Value("${chessflip.bot.token}")
    private String token;
    @Value("${chessflip.bot.username}")
    private String username;
    /**
     * Missing property means false, which selects the long-polling branch in init.
     */
    @Value("${chessflip.bot.webhook:false}")
    private boolean gomokuWebhook;
    @Value("${chessflip.bot.webhook.url}")
    private String gomokuWebhookUrl;
    @Value("${chessflip.bot.webhook.botPath}")
    private String gomokuWebhookBotPath;
    /**
     * Master switch. When false, init returns before touching any Telegram state.
     */
    @Value("${chessflip.bot.webhook.switch}")
    private boolean switchOn;

    /**
     * Setup errors are caught and logged instead of thrown, so a bad token or unreachable API does
     * not stop the application. In that case the static field can still hold the client built
     * before registerBot failed.
     */
    @PostConstruct
    public void init() {
        if (!switchOn) {
            return;
        }
        try {
            DefaultBotOptions defaultBotOptions = new DefaultBotOptions();
            defaultBotOptions.setBaseUrl(telegramApiUrl);
            // Sets the options' thread pool size to 40 for this bot.
            defaultBotOptions.setMaxThreads(40);
            // Polling mode: DefaultBotSession fetches updates itself, so no public URL is needed.
            if (!gomokuWebhook) {
                // 未启用webhook，使用长轮询
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
                telegramBotClient = new TelegramChessFlipBotClient(defaultBotOptions, token, username, userService, gomokuScoreService, gomokuSchedulerJob, sysConfigService);
                ((TelegramChessFlipBotClient)telegramBotClient).registerHandler(handlers);
                botsApi.registerBot((TelegramChessFlipBotClient)telegramBotClient);
            }else{
                // Unlike the polling constructor, this one also takes the bot path and puts the
                // config service before the scheduler job.
                telegramBotClient = new TelegramChessFlipBotClientOfWebHook(defaultBotOptions, token, username, gomokuWebhookBotPath, userService, gomokuScoreService, sysConfigService, gomokuSchedulerJob);
                ((TelegramChessFlipBotClientOfWebHook)telegramBotClient).registerHandler(handlers);
                SetWebhook setWebhook = SetWebhook.builder().url(gomokuWebhookUrl).build();
                Webhook webhook = new ServerlessWebhook();
                TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class, webhook);
                // Registering with SetWebhook tells Telegram where to post updates;
                // ServerlessWebhook starts no HTTP listener in this process.
                botsApi.registerBot((TelegramChessFlipBotClientOfWebHook) telegramBotClient,setWebhook);
            }
            log.info("TelegramBot Reversi初始化成功");
        }catch (Exception ex){
            log.error("TelegramBot Reversi初始化失败", ex);
        }
    }

    /**
     * Gives the static client back only when it is the webhook type. In polling mode, with the
     * switch off, or before init, the result is null.
     */
    public TelegramChessFlipBotClientOfWebHook getWebHookClient() {
        if (telegramBotClient instanceof TelegramChessFlipBotClientOfWebHook) {
            return (TelegramChessFlipBotClientOfWebHook) telegramBotClient;
        }
        return null;
    }
}
