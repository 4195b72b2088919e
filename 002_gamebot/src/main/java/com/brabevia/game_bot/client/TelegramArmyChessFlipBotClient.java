/*
 * Receives long-polling Telegram updates for the army chess flip game and routes them to
 * registered ArmyChessFlipHandler instances, using the shared bot thread pool. registerHandler
 * must run before updates arrive. It gives each handler the shared ArmyChessFlipMessageSender and
 * the bot name, and it builds the command map used for exact lookups. Each update passes the bot
 * switch and a bot-sender check, then initialises the user and score records. It is then routed
 * one of three ways: group text to handleUserText, callback data to handleUserCallBack, or the
 * bot's own join event to a welcome message. Private chats only get a fixed reply.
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
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

public class TelegramArmyChessFlipBotClient extends TelegramLongPollingBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramArmyChessFlipBotClient.class);

    private String token;

    private String userName;

    private UserService userService;

    private SysConfigService sysConfigService;

    private ArmyChessFlipMessageSender messageSender;

    private ArmyChessFlipScoreService gomokuScoreService;
    /**
     * Holds each handler under both its bare command and command@botname, so "/x" and "/x@bot"
     * resolve with one lookup; filled only by registerHandler.
     */
    private Map<String, ArmyChessFlipHandler> delegateMap = new HashMap<>();

    /**
     * Handlers in registration order, scanned by both fallback matchers; this stays null until
     * registerHandler gets a non-empty list, so that call must come before updates arrive.
     */
    private List<ArmyChessFlipHandler> handlers;

    public TelegramArmyChessFlipBotClient(DefaultBotOptions botOptions, String token, String userName, UserService userService,
                                          ArmyChessFlipScoreService gomokuScoreService, ArmyChessFlipSchedulerJob schedulerJob, SysConfigService sysConfigService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        this.gomokuScoreService = gomokuScoreService;
        messageSender = new ArmyChessFlipMessageSender(this);
        // The scheduler job is optional here; when present it sends through the same sender the
        // handlers use.
        if (schedulerJob != null) {
            schedulerJob.setMessageSender(messageSender);
        }
    }

    /**
     * Leaves userService, sysConfigService and the score service null, so any update handled by an
     * instance built this way throws inside the pooled task, where the error is logged.
     */
    public TelegramArmyChessFlipBotClient(DefaultBotOptions botOptions, String token, String userName) {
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
                // A handler without a command still gets the sender and bot name and stays in the
                // list, so it can match through tryMatch or callbacks but never by exact lookup.
                if (command == null) {
                    continue;
                }
                String key = command + "@" + this.userName;
                // A later handler with the same command replaces the earlier one in the map,
                // though both remain in the list.
                delegateMap.put(key, handler);
                delegateMap.put(command, handler);
            }
            this.handlers = handlers;
        }
    }

    @Override
    public void onUpdateReceived(Update update) {
        // The work runs off the polling thread; any exception in the task is caught below and
        // logged, so one bad update does not stop later ones.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                // When the switch for this bot name is off, the update is dropped before any user
                // or score record is touched.
                if (!sysConfigService.isBotSwitchOn(this.userName)) {
                    return;
                }
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    //初始化用户
                    initUser(user);
                    String text = message.getText();

                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();
                    // Private chats never reach the handlers, and only group chats do; other chat
                    // types get no action.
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
                    //初始化用户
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
                    // Only a left-to-member transition counts as being added; other status changes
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
        // Null text, as on a message without text, counts as handled, so nothing else runs.
        if (StringUtils.isBlank(text)) {
            return true;
        }
        // Exact lookup comes first: with userName "bot", the text "/x@bot" hits the key registered
        // for "/x". Only after that are handlers asked through tryMatch, and the first match in
        // list order wins.
        if (delegateMap.containsKey(text)) {
            log.info("接收到黑白棋指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        for (ArmyChessFlipHandler handler : handlers) {
            if (handler.tryMatch(this.userName, text)) {
                log.info("接收到黑白棋指令消息：{}", text);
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
        // Callbacks have no exact map; handlers are asked in registration order, and only the
        // first whose tryMatchCallBack accepts the data runs.
        for (ArmyChessFlipHandler handler : handlers) {
            if (handler.tryMatchCallBack(this.userName, callbackData)) {
                log.info("接收到黑白棋callback消息：{}", callbackData);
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
        // Sends synchronously; failures are logged and rethrown unchecked, so inside the update
        // task they are logged again by the outer catch.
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
}
