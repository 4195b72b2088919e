/*
 * Receives Telegram webhook updates for a Reversi game bot and routes them to pluggable
 * ReversiHandler instances on a worker thread. registerHandler indexes the handlers by command and
 * gives each one the shared message sender. Each update first passes a per-bot on/off switch.
 * Group text goes to a command handler, callback queries go to the first handler that claims their
 * data, and the bot being added to a chat triggers a welcome. The user is initialised before any
 * message or callback is dispatched.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.reversi.ReversiHandler;
import com.brabevia.game_bot.reversi.service.ReversiScoreService;
import com.brabevia.game_bot.scheduler.ReversiSchedulerJob;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramWebhookBot;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Slf4j
public class TelegramReversiBotClientOfWebHook extends TelegramWebhookBot {

    private String token;

    private String userName;

    private String botPath;

    private UserService userService;

    private SysConfigService sysConfigService;
    /**
     * One sender wrapping this bot, shared with every registered handler and, in the full
     * constructor, with the scheduler job, so outgoing messages go through this client's execute.
     */
    private ReversiMessageSender messageSender;

    private ReversiScoreService gomokuScoreService;

    /**
     * 委派类，用于处理复杂的具体实现
     */
    private Map<String, ReversiHandler> delegateMap = new HashMap<>();

    /**
     * Kept in registration order for the fallback scan; assigned only when registerHandler
     * receives a non-empty list, and it includes handlers whose cmd() is null.
     */
    private List<ReversiHandler> handlers;

    public TelegramReversiBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName, String botPath,
                                             UserService userService, ReversiScoreService gomokuScoreService,
                                             SysConfigService sysConfigService, ReversiSchedulerJob schedulerJob) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.botPath = botPath;
        this.gomokuScoreService = gomokuScoreService;
        this.sysConfigService = sysConfigService;
        this.messageSender = new ReversiMessageSender(this);

        // Routes the scheduler's outgoing messages through this bot.
        schedulerJob.setMessageSender(messageSender);
    }

    /**
     * Sets only token, name and sender; the services, bot path and scheduler are left unset.
     */
    public TelegramReversiBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new ReversiMessageSender(this);
    }

    public void registerHandler(List<ReversiHandler> handlers) {
        if (CollectionUtils.isNotEmpty(handlers)) {
            for (ReversiHandler handler : handlers) {
                handler.registerMessageSender(messageSender);
                handler.registerBotName(userName);
                // A handler with a null command has already received the sender and bot name
                // above, but it can only be reached through tryMatch or tryMatchCallBack.
                String command = handler.cmd();
                if (command == null) {
                    continue;
                }

                // Storing both forms means a command c matches as plain c and as c@name; a later
                // handler with the same command replaces the earlier entry.
                String key = command + "@" + userName;
                delegateMap.put(key, handler);
                delegateMap.put(command, handler);
            }

            this.handlers = handlers;
        }
    }

    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // The work runs asynchronously and this method returns null at once, so the webhook
        // response never carries a reply. Answers go out through send or the message sender, and
        // any exception, including one rethrown by send, reaches the catch below and is only
        // logged.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                // When the switch for this bot name is off, every update is dropped before any
                // user is initialised.
                if (!sysConfigService.isBotSwitchOn(userName)) {
                    return;
                }

                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();

                    if (user.getIsBot()) {
                        return;
                    }

                    initUser(user);

                    String text = message.getText();

                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();

                    // Private chats get a fixed notice instead of game handling.
                    if (ChatUtil.isPrivateChat(chatType)) {
                        send("Reversi Bot，请加入群组后再进行操作", chatId.toString());
                        return;
                    }

                    // Only chats that ChatUtil classes as groups reach the handlers; any other
                    // chat type gets no response.
                    if (ChatUtil.isGroupChat(chatType) && handleUserText(text, update)) {
                        return;
                    }

                } else if (update.hasCallbackQuery()) {
                    CallbackQuery callbackQuery = update.getCallbackQuery();
                    User user = callbackQuery.getFrom();

                    if (user.getIsBot()) {
                        return;
                    }

                    initUser(user);

                    String callbackData = callbackQuery.getData();
                    if (StringUtils.isBlank(callbackData)) {
                        return;
                    }

                    handleUserCallBack(callbackData, update);
                } else if (update.hasMyChatMember()) {
                    ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                    String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                    String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();

                    // Welcomes only on the transition from left to member; for example, kicked to
                    // member or member to administrator sends nothing.
                    if (!"member".equals(newStatus) || !"left".equals(oldStatus)) {
                        return;
                    }

                    Long chatId = chatMemberUpdated.getChat().getId();
                    this.send(LinkUtil.globalWelcome("黑白棋游戏 Bot"), chatId.toString());
                }

            } catch (Exception e) {
                log.error("error occurs while handling message: ", e);
            }
        });

        return null;
    }

    /**
     * Ensures the user record and score entry exist before dispatch, and runs for every message or
     * callback from a human user.
     */
    private void initUser(User user) {
        userService.initUser(user);
        gomokuScoreService.initUserScore(user.getId());
    }

    /**
     * Returns true when the text is consumed: blank text, such as a message without text, counts
     * as handled; an exact key in delegateMap runs that handler; otherwise the first handler in
     * list order whose tryMatch accepts the text wins. False means nothing matched.
     */
    private boolean handleUserText(String text, Update update) {
        if (StringUtils.isBlank(text)) {
            return true;
        }

        if (delegateMap.containsKey(text)) {
            log.info("接收到黑白棋指令消息：{}", text);
            delegateMap.get(text).execute(update);

            return true;
        }

        for (ReversiHandler handler : handlers) {
            if (handler.tryMatch(userName, text)) {
                log.info("接收到黑白棋指令消息：{}", text);
                handler.execute(update);
                return true;
            }
        }

        return false;
    }

    /**
     * Callbacks have no map lookup; the first handler in registration order whose tryMatchCallBack
     * accepts the data runs, so overlapping matchers depend on list order.
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }

        for (ReversiHandler handler : handlers) {
            if (handler.tryMatchCallBack(userName, callbackData)) {
                log.info("接收到黑白棋callback消息：{}", callbackData);
                handler.executeCallBack(update);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends plain text synchronously and returns the sent Message; any API failure is logged and
     * rethrown unchecked, so callers must expect a RuntimeException.
     */
    public Message send(String text, String chatId) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        try {
            return execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getBotUsername() {
        return userName;
    }

    @Override
    public String getBotToken() {
        return token;
    }

    @Override
    public String getBotPath() {
        // Webhook path, null when the short constructor was used.
        return botPath;
    }
}
