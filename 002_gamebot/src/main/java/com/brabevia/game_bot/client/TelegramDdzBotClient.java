/*
 * Receives doudizhu game updates from Telegram by long polling and sends each one to a command,
 * message or callback dispatcher on a shared thread pool, so the polling thread is not held up. On
 * startup, init points the bot's own options at the configured API URL and gives the message
 * sender to the scheduler job. It then registers the bot with a polling session, and startup fails
 * if that registration fails. Each update passes a stored per-bot switch and a property switch
 * first. A user and score record is set up for the sender before their text or button press is
 * dispatched.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.doudizhu.callback.CallbackDispatcher;
import com.brabevia.game_bot.doudizhu.command.CommandDispatcher;
import com.brabevia.game_bot.doudizhu.messages.MessageDispatcher;
import com.brabevia.game_bot.doudizhu.service.DdzScoreService;
import com.brabevia.game_bot.scheduler.DdzSchedulerJob;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

/**
 * The bean is created only when ddz.bot.webhook is exactly "false"; if the property is missing,
 * there is no polling client.
 */
@Component("telegramDdzBotClient")
@ConditionalOnProperty(name = "ddz.bot.webhook", havingValue = "false", matchIfMissing = false)
public class TelegramDdzBotClient extends TelegramLongPollingBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramDdzBotClient.class);

    /**
     * The Telegram Bot API base URL, the library's own unless a stand-in is named.
     */
    @Value("${telegram.api.url}")
    private String telegramApiUrl;
    @Value("${ddz.bot.token}")
    private String botToken;

    @Value("${ddz.bot.username}")
    private String botUsername;

    @Value("${ddz.bot.webhook.switch}")
    private boolean botSwitch;

    @Autowired
    private UserService userService;

    @Autowired
    private SysConfigService sysConfigService;

    @Autowired
    private DdzScoreService ddzScoreService;

    // Lazy: the handlers behind the dispatchers, and the sender, use this client in turn.
    @Autowired
    @Lazy
    private CommandDispatcher commandDispatcher;

    @Autowired
    private MessageDispatcher messageDispatcher;

    @Autowired
    @Lazy
    private CallbackDispatcher callbackDispatcher;

    @Autowired
    @Lazy
    private DdzMessageSender ddzMessageSender;

    @Autowired
    private DdzSchedulerJob schedulerJob;

    @PostConstruct
    public void init() {
        // The bot's own options, which its sender and polling session read.
        DefaultBotOptions defaultBotOptions = getOptions();
        defaultBotOptions.setBaseUrl(telegramApiUrl);
        // This caps the library's own worker threads at 40. Handling of updates runs on the
        // separate bot pool used in onUpdateReceived.
        defaultBotOptions.setMaxThreads(40);
        // The expiry job sends through this bot's sender.
        schedulerJob.setMessageSender(ddzMessageSender);
        try {
            // Passing DefaultBotSession.class makes registerBot start a long-polling session that
            // calls onUpdateReceived for each update.
            TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
            botsApi.registerBot(this);
        } catch (Exception e) {
            log.error("init polling ddz bot failed: ", e);
            // Rethrowing makes bean creation fail, so the application does not come up with a bot
            // that never receives updates.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpdateReceived(Update update) {
        // Each update becomes a pool task and the polling thread returns at once, so updates can
        // be handled concurrently and out of order.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                // Both gates must allow the update: the stored switch for this username and the
                // ddz.bot.webhook.switch property. If either is off, the update is dropped without
                // a reply.
                if (!sysConfigService.isBotSwitchOn(botUsername) || !botSwitch) {
                    return;
                }
                // Only messages with text reach the dispatchers. Other message kinds, such as
                // stickers, match no branch and are ignored.
                if (update.hasMessage() && update.getMessage().hasText()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    // Messages from other bots are dropped before any user record is created.
                    if (user.getIsBot()) {
                        return;
                    }
                    initUser(user);
                    String text = message.getText();

                    // Any text starting with "/" goes to the command dispatcher, for example
                    // "/start" or "/start@name". All other text goes to the message dispatcher.
                    if (text.startsWith("/")) {
                        commandDispatcher.dispatch(update);
                    } else {
                        messageDispatcher.dispatch(update);
                    }
                } else if (update.hasCallbackQuery()) {
                    // A player may join by button without having written to the bot before.
                    initUser(update.getCallbackQuery().getFrom());
                    callbackDispatcher.dispatch(update);
                } else if (update.hasMyChatMember()) {
                    ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                    String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                    String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                    // This fires only when the bot goes from left to member in a chat. Other
                    // transitions, such as being made administrator, send nothing.
                    if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                        Long chatId = chatMemberUpdated.getChat().getId();
                        ddzMessageSender.send(ddzMessageSender.buildSend("欢迎使用doudizhu Bot，请设置我为管理员", chatId.toString()));
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and ends only this task; the pool and later updates are
                // unaffected.
                log.error("error occurs while handling message: ", e);
            }
        });
    }

    /**
     * This runs for every handled message and callback, so both service calls must cope with a
     * user who already exists.
     */
    private void initUser(User user) {
        userService.initUser(user);
        ddzScoreService.initUserScore(user.getId());
    }

    @Override
    public String getBotToken() {
        return botToken;
    }

    @Override
    public String getBotUsername() {
        return botUsername;
    }
}
