/*
 * Long-polling client for the Go game, built with explicit constructor arguments rather than field
 * injection. The full constructor wraps this bot in a GoMessageSender and gives it to the
 * scheduler job. registerHandler then hands that sender and the bot name to each GoHandler and
 * indexes handlers by command. Updates run on a shared pool. Private messages get a hint to use a
 * group, group text goes to handleUserText, button callbacks go to handleUserCallBack, and being
 * added to a chat triggers a welcome. The three-argument constructor sets only the token, name and
 * sender; services and handlers stay unset.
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
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

public class TelegramGoBotClient extends TelegramLongPollingBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramGoBotClient.class);

    private String token;

    private String userName;

    private UserService userService;

    private SysConfigService sysConfigService;

    private GoMessageSender messageSender;

    private GoScoreService gomokuScoreService;

    /**
     * Each command is stored under two keys, for example "/x" and "/x@botname". A group command
     * addressed to this bot therefore finds the same handler by exact lookup.
     */
    private Map<String, GoHandler> delegateMap = new HashMap<>();

    /**
     * The list keeps registration order, and both matching loops stop at the first handler that
     * accepts, so earlier handlers take priority.
     */
    private List<GoHandler> handlers;

    public TelegramGoBotClient(DefaultBotOptions botOptions, String token, String userName,
                               UserService userService, GoScoreService gomokuScoreService,
                               GoSchedulerJob schedulerJob, SysConfigService sysConfigService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        this.gomokuScoreService = gomokuScoreService;
        // The sender wraps this client, so every game reply and every scheduled message goes out
        // under this bot's token.
        this.messageSender = new GoMessageSender(this);
        schedulerJob.setMessageSender(this.messageSender);
    }

    public TelegramGoBotClient(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new GoMessageSender(this);
    }

    /**
     * Call this before updates arrive, because the matching loops iterate handlers. A handler
     * whose cmd is null still gets the sender and name and stays in the list for tryMatch, but has
     * no map key. A null or empty list changes nothing. A second call adds to the map and replaces
     * the list.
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
    public void onUpdateReceived(Update update) {
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                // Only the stored switch for this username is checked. If it is off, the update is
                // ignored before any user record is touched.
                if (!sysConfigService.isBotSwitchOn(this.userName)) {
                    return;
                }
                // Any message enters this branch, not only text. For a message without text,
                // getText returns null, and handleUserText treats that as handled.
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    if (user.getIsBot()) {
                        // 屏蔽机器人消息
                        return;
                    }
                    // The user and score record is created before the chat type is checked, so
                    // even a private message registers the sender.
                    initUser(user);
                    // 用户文本消息
                    String text = message.getText();
                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();
                    // Only private and group chats get a response. A chat type matching neither
                    // check gets no reply.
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
                    // A callback without data is ignored after the user record has been created.
                    if (StringUtils.isBlank(callbackData)) {
                        return;
                    }
                    handleUserCallBack(callbackData, update);
                } else if (update.hasMyChatMember()) {
                    ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                    String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                    String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                    // Only the move from left to member posts the welcome. Promotions, removals
                    // and re-adds after a kick send nothing.
                    if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                        Long chatId = chatMemberUpdated.getChat().getId();
                        send(LinkUtil.globalWelcome("围棋游戏 Bot (支持多尺寸棋盘)"), chatId.toString());
                    }
                }
            } catch (Exception e) {
                // Exceptions, including send failures rethrown by send, are logged here and end
                // only this update's task.
                log.error("error occurs while handling message: ", e);
            }
        });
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
        // Null or blank text returns true, so the caller stops without running any handler.
        if (StringUtils.isBlank(text)) {
            return true;
        }
        // Exact matches are tried first. Text such as "/x@botname" is found directly, while text
        // carrying arguments falls through to the tryMatch loop.
        if (delegateMap.containsKey(text)) {
            log.info("接收到黑白棋指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        // Each handler decides with tryMatch, given the bot name. The first one that accepts runs,
        // and false means nothing matched.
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
        // The caller already drops blank data, so for now this guard only matters for other
        // callers.
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
        // Callbacks have no lookup map. Each handler in registration order is asked, and only the
        // first match runs.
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
            // execute is a blocking call that returns the Message Telegram created. A failure is
            // wrapped in RuntimeException, so the calling task's catch logs it.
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

}
