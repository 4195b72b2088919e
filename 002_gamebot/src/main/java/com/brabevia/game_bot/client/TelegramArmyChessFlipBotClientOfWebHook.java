/*
 * Receives Telegram updates through a webhook for the army chess flip game and routes them to
 * registered ArmyChessFlipHandler instances, filtering and routing them the same way as the
 * long-polling client. onWebhookUpdateReceived only queues the work on the shared bot thread pool
 * and returns null. No method is answered in the webhook response, so every reply goes out as a
 * separate call through send or the shared ArmyChessFlipMessageSender. registerHandler must run
 * before updates arrive; it gives each handler the sender and bot name and builds the
 * exact-command map.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.armychessflip.ArmyChessFlipHandler;
import com.brabevia.game_bot.armychessflip.service.ArmyChessFlipScoreService;
import com.brabevia.game_bot.scheduler.ArmyChessFlipSchedulerJob;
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

public class TelegramArmyChessFlipBotClientOfWebHook extends TelegramWebhookBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramArmyChessFlipBotClientOfWebHook.class);

    private String token;

    private String userName;

    /**
     * Returned by getBotPath for the webhook setup; it is null when the short constructor is used.
     */
    private String botPath;

    private UserService userService;

    private SysConfigService sysConfigService;

    private ArmyChessFlipMessageSender messageSender;

    private ArmyChessFlipScoreService gomokuScoreService;
    /**
     * Holds each handler under both its bare command and command@botname, so either form of the
     * command resolves with one lookup.
     */
    private Map<String, ArmyChessFlipHandler> delegateMap = new HashMap<>();

    /**
     * Handlers in registration order for the fallback matchers; this stays null until
     * registerHandler gets a non-empty list, so that call must precede the first update.
     */
    private List<ArmyChessFlipHandler> handlers;

    public TelegramArmyChessFlipBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName,
                                                   String botPath, UserService userService, ArmyChessFlipScoreService gomokuScoreService,
                                                   SysConfigService sysConfigService, ArmyChessFlipSchedulerJob schedulerJob) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.botPath = botPath;
        this.gomokuScoreService = gomokuScoreService;
        this.sysConfigService = sysConfigService;
        messageSender = new ArmyChessFlipMessageSender(this);
        // This constructor dereferences schedulerJob without a check, so it needs a non-null job;
        // the job then sends through the same sender as the handlers.
        schedulerJob.setMessageSender(messageSender);
    }

    /**
     * Leaves botPath and every service null, so an update handled by an instance built this way
     * throws inside the pooled task and is only logged.
     */
    public TelegramArmyChessFlipBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        messageSender = new ArmyChessFlipMessageSender(this);
    }

    public void registerHandler(List<ArmyChessFlipHandler> handlers) {
        if (CollectionUtils.isNotEmpty(handlers)) {
            for (ArmyChessFlipHandler handler : handlers) {
                handler.registerMessageSender(messageSender);
                handler.registerBotName(this.userName);
                String command = handler.cmd();
                // A handler without a command keeps its sender and name and stays in the list, so
                // it can still match by tryMatch or by callback.
                if (command == null) {
                    continue;
                }
                String key = command + "@" + this.userName;
                delegateMap.put(key, handler);
                // A later handler with the same command replaces the earlier one in the map,
                // though both stay in the list.
                delegateMap.put(command, handler);
            }
            this.handlers = handlers;
        }
    }

    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // Processing is moved off the webhook call; any exception in the task is caught below and
        // logged.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                // When the switch for this bot name is off, the update is dropped before users are
                // initialised.
                if (!sysConfigService.isBotSwitchOn(this.userName)) {
                    return;
                }
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    // 初始化用户
                    initUser(user);
                    String text = message.getText();

                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();
                    // Private chats get a fixed reply and never reach the handlers; chat types
                    // that are neither private nor group get no action.
                    if (ChatUtil.isPrivateChat(chatType)) {
                        send("MilitaryChess Bot，请加入群组后再进行操作", chatId.toString());
                        return;
                    } else if (ChatUtil.isGroupChat(chatType)) {
                        if (handleUserText(text, update)) {
                            return;
                        }
                    }
                } else if (update.hasCallbackQuery()) {
                    CallbackQuery callbackQuery = update.getCallbackQuery();
                    User user = callbackQuery.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    // 初始化用户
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
                    // Only a left-to-member transition triggers the welcome; other status changes
                    // send nothing.
                    if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                        // bot被加入群聊
                        Long chatId = chatMemberUpdated.getChat().getId();
                        send(LinkUtil.globalWelcome("军棋翻翻棋游戏 Bot"), chatId.toString());
                    }
                }
            } catch (Exception e) {
                log.error("error occurs while handling message: ", e);
            }
        });
        // Returning null means the webhook response carries no method; the queued task does the
        // work later.
        return null;
    }

    /**
     * 首次发送消息的新用户 | 初始化
     *
     * @param user 用户信息
     */
    private void initUser(User user) {
        userService.initUser(user);
        gomokuScoreService.initUserScore(user.getId());
    }


    private boolean handleUserText(String text, Update update) {
        // Null or blank text counts as handled, so no handler is asked.
        if (StringUtils.isBlank(text)) {
            return true;
        }
        // Exact lookup comes first, so with userName "bot" both "/x" and "/x@bot" reach the
        // handler for "/x"; after that, tryMatch is tried in list order and the first match wins.
        if (delegateMap.containsKey(text)) {
            log.info("接收到象棋翻翻棋指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        for (ArmyChessFlipHandler handler : handlers) {
            if (handler.tryMatch(this.userName, text)) {
                log.info("接收到象棋翻翻棋指令消息：{}", text);
                handler.execute(update);
                return true;
            }
        }
        return false;
    }

    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
        // Callbacks have no exact map; only the first handler in registration order whose
        // tryMatchCallBack accepts the data runs.
        for (ArmyChessFlipHandler handler : handlers) {
            if (handler.tryMatchCallBack(this.userName, callbackData)) {
                log.info("接收到军棋翻翻棋callback消息：{}", callbackData);
                handler.executeCallBack(update);
                return true;
            }
        }
        return false;
    }

    /**
     * 向用户发送消息
     *
     * @param text   消息
     * @param chatId 聊天框id
     * @return 发送后的消息
     */
    public Message send(String text, String chatId) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        // Sends synchronously; an error is logged and rethrown unchecked, so inside the update
        // task it is logged again by the outer catch.
        try {
            return execute(response);
        } catch (Exception ex) {
            log.error("send message occurs error: ", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getBotUsername() {
        return this.userName;
    }

    @Override
    public String getBotToken() {
        return this.token;
    }

    /**
     * Returns the webhook path given to the full constructor.
     */
    public String getBotPath() {
        return this.botPath;
    }
}
