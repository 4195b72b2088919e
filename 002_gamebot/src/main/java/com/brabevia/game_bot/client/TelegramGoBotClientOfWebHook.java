/*
 * Webhook-mode client for the Go game. Telegram pushes updates to the path from getBotPath, and
 * the library calls onWebhookUpdateReceived. The full constructor wraps this bot in a
 * GoMessageSender and passes it to the scheduler job. registerHandler gives every GoHandler that
 * sender and the bot name and indexes handlers by command. Updates are handled on a shared pool
 * and the webhook call returns null at once, so every reply is a separate send through send or the
 * handlers' sender. The routing matches the long-polling Go client: private messages get a hint,
 * group text and callbacks go to handlers, and joining a chat posts a welcome.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.gogame.GoHandler;
import com.brabevia.game_bot.gogame.service.GoScoreService;
import com.brabevia.game_bot.scheduler.GoSchedulerJob;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

public class TelegramGoBotClientOfWebHook extends TelegramWebhookBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramGoBotClientOfWebHook.class);

    private String token;

    private String userName;

    /**
     * This path segment is what the library's webhook server uses to route incoming updates to
     * this bot, through getBotPath.
     */
    private String botPath;

    private UserService userService;

    private SysConfigService sysConfigService;

    private GoMessageSender messageSender;

    private GoScoreService gomokuScoreService;

    /**
     * Lookups here are exact. Registering "/x" adds both "/x" and "/x@botname" as keys pointing to
     * the same handler.
     */
    private Map<String, GoHandler> delegateMap = new HashMap<>();

    /**
     * Registration order decides which handler wins when more than one would accept a text or
     * callback.
     */
    private List<GoHandler> handlers;

    public TelegramGoBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName,
                                        String botPath, UserService userService,
                                        GoScoreService gomokuScoreService, SysConfigService sysConfigService,
                                        GoSchedulerJob schedulerJob) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.botPath = botPath;
        this.gomokuScoreService = gomokuScoreService;
        this.sysConfigService = sysConfigService;
        // All outgoing messages, including those from scheduled jobs, use this client's token
        // through the sender.
        this.messageSender = new GoMessageSender(this);
        schedulerJob.setMessageSender(this.messageSender);
    }

    /**
     * This constructor leaves the services, bot path and scheduler wiring unset; it sets only
     * identity and the sender.
     */
    public TelegramGoBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new GoMessageSender(this);
    }

    /**
     * Call this before updates arrive so the matching loops have handlers. Handlers with a null
     * cmd are still wired and kept for tryMatch but get no map key. A null or empty list leaves
     * everything as it was.
     */
    public void registerHandler(List<GoHandler> handlers) {
        if (CollectionUtils.isNotEmpty(handlers)) {
            for (GoHandler handler : handlers) {
                handler.registerMessageSender(this.messageSender);
                handler.registerBotName(this.userName);
                String command = handler.cmd();
                if (command == null) {
                    continue;
                }
                String key = command + "@" + this.userName;
                delegateMap.put(key, handler);
                delegateMap.put(command, handler);
            }
            this.handlers = handlers;
        }
    }

    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // The update is queued on the pool rather than processed inside the webhook request, so
        // the HTTP call finishes quickly and handling may overlap between updates.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                // If the stored switch for this bot is off, the update is dropped before users or
                // handlers are touched.
                if (!sysConfigService.isBotSwitchOn(this.userName)) {
                    return;
                }
                // This branch takes every message kind. Non-text messages reach handleUserText
                // with null text and count as handled.
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    if (user.getIsBot()) {
                        // 屏蔽机器人消息
                        return;
                    }
                    // The user and score records are set up before the chat type is checked, so
                    // private chats also register users.
                    initUser(user);
                    // 用户文本消息
                    String text = message.getText();
                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();
                    // Private chats only get a hint and group chats go to handlers. Other chat
                    // types get nothing.
                    if (ChatUtil.isPrivateChat(chatType)) {
                        // 私聊
                        send("Go Bot，请加入群组后再进行操作", chatId.toString());
                    } else if (ChatUtil.isGroupChat(chatType)) {
                        // 群聊
                        if (handleUserText(text, update)) {
                            // 已完成逻辑处理，不需要再尝试其它指令
                            return;
                        }
                    }
                } else if (update.hasCallbackQuery()) {
                    CallbackQuery callbackQuery = update.getCallbackQuery();
                    User user = callbackQuery.getFrom();
                    if (user.getIsBot()) {
                        // 屏蔽机器人消息
                        return;
                    }
                    initUser(user);
                    String callbackData = callbackQuery.getData();
                    // A callback with blank data stops after the user record exists.
                    if (StringUtils.isBlank(callbackData)) {
                        return;
                    }
                    handleUserCallBack(callbackData, update);
                } else if (update.hasMyChatMember()) {
                    ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                    String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                    String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                    // The welcome is sent only on the move from left to member, not on promotion
                    // or removal.
                    if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                        Long chatId = chatMemberUpdated.getChat().getId();
                        send(LinkUtil.globalWelcome("围棋游戏 Bot (支持多尺寸棋盘)"), chatId.toString());
                    }
                }
            } catch (Exception e) {
                // Errors from handlers or send are logged here, and only this update's task ends.
                log.error("error occurs while handling message: ", e);
            }
        });
        // Returning null sends no method back in the webhook response. The queued task may still
        // be running.
        return null;
    }

    private void initUser(User user) {
        userService.initUser(user);
        gomokuScoreService.initUserScore(user.getId());
    }

    /**
     * 处理用户文本消息
     *
     * @param text
     * @param update
     * @return
     */
    private boolean handleUserText(String text, Update update) {
        // Null or blank text is reported as handled, and no handler is run.
        if (StringUtils.isBlank(text)) {
            return true;
        }
        // Exact text such as "/x" or "/x@botname" dispatches straight from the map. Anything else
        // is tried against each handler's tryMatch.
        if (delegateMap.containsKey(text)) {
            log.info("接收到黑白棋指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        for (GoHandler handler : handlers) {
            if (handler.tryMatch(userName, text)) {
                log.info("接收到黑白棋指令消息：{}", text);
                handler.execute(update);
                return true;
            }
        }
        return false;
    }

    /**
     * 处理用户回调消息
     *
     * @param callbackData
     * @param update
     * @return
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
        // Each handler is asked in order with tryMatchCallBack. The first that accepts runs
        // executeCallBack, and the method returns false if none do.
        for (GoHandler handler : handlers) {
            if (handler.tryMatchCallBack(userName, callbackData)) {
                log.info("接收到黑白棋callback消息：{}", callbackData);
                handler.executeCallBack(update);
                return true;
            }
        }
        return false;
    }

    /**
     * 发送文本消息
     *
     * @param text
     * @param chatId
     * @return
     */
    public Message send(String text, String chatId) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        try {
            // This blocks until Telegram replies and returns the created Message. An error is
            // logged and rethrown unchecked for the caller's catch.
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
        return botPath;
    }

}
