/*
 * Receives long-polling Telegram updates for the general game bot and dispatches them, using the
 * shared bot thread pool, to Game commands and CallBackHandler buttons. registerGames and
 * registerButtons fill two maps and give every entry the shared MessageSender, while the scheduler
 * job is given this client in the constructor. Each update passes the bot switch and a bot-sender
 * check and initialises the user. Text from private and group chats alike then goes to
 * handleUserText, callback data to handleUserCallBack, and the bot's own join event to a fixed
 * greeting. Text that no handler takes can ask for the chat id.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.ChatUtil;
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

/**
 * Telegram Bot接入
 *
 */
public class TelegramBotClient extends TelegramLongPollingBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramBotClient.class);

    private String token;

    private String userName;

    private UserService userService;

    private SysConfigService sysConfigService;

    private MessageSender messageSender;

    /**
     * Each game is stored under its bare command and under command@botname, so it appears twice in
     * values().
     */
    private Map<String, Game> delegateMap = new HashMap<>();

    /**
     * Keyed by the exact callback data each handler declares; a later handler with the same data
     * replaces the earlier one.
     */
    private Map<String, CallBackHandler> delegateCallBackMap = new HashMap<>();

    public TelegramBotClient(DefaultBotOptions botOptions, String token, String userName, UserService userService,
                             SchedulerJob schedulerJob, SysConfigService sysConfigService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        // The scheduler job receives this client rather than the sender; it can reach the sender
        // through getMessageSender.
        schedulerJob.setClient(this);
        messageSender = new MessageSender(this);
    }

    /**
     * Leaves userService and sysConfigService null; the first update then throws in the task, and
     * the error is logged there.
     */
    public TelegramBotClient(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        messageSender = new MessageSender(this);
    }

    public void registerGames(List<Game> games) {
        if (CollectionUtils.isNotEmpty(games)) {
            for (Game game : games) {
                game.registerMessageSender(messageSender);
                String command = game.command();
                // With command "/x" and userName "bot", the game is stored under "/x" and
                // "/x@bot"; a later game with the same command replaces the earlier one.
                String key = command + "@" + this.userName;
                delegateMap.put(key, game);
                delegateMap.put(command, game);
            }
        }
    }

    public void registerButtons(List<CallBackHandler> callbackQueries) {
        if (CollectionUtils.isNotEmpty(callbackQueries)) {
            for (CallBackHandler callbackQuery : callbackQueries) {
                String callbackData = callbackQuery.callbackData();
                callbackQuery.registerMessageSender(messageSender);
                delegateCallBackMap.put(callbackData, callbackQuery);
            }
        }
    }

    @Override
    public void onUpdateReceived(Update update) {
        // An exception in this task is caught and logged so it does not stay in the Future.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
          try {
            // When the switch for this bot name is off, the update is dropped before the user is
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
                userService.initUser(user);
                String text = message.getText();
                Chat chat = message.getChat();
                String chatType = chat.getType();
                // Here private chats do reach the game commands; only text no game takes and equal
                // to "chatId" gets the chat id echoed back, which in a private chat is the user's
                // id.
                if (ChatUtil.isPrivateChat(chatType)) {
                    // 私聊内容测试组件是否可用
                    Long userId = chat.getId();
                    if (handleUserText(text, update)) {
                        return;
                    }
                    if ("chatId".equals(text)) {
                        sendMsg(String.valueOf(userId), String.valueOf(userId));
                    }
                } else if (ChatUtil.isGroupChat(chatType)) {
                    // 在群内\频道内
                    Long chatId = chat.getId();
                    if (handleUserText(text, update)) {
                        return;
                    }
                    // In groups the request must mention the bot: with userName "bot" the text
                    // must be exactly "@bot chatId".
                    if (("@" + this.userName + " chatId").equals(text)) {
                        sendMsg(String.valueOf(chatId), String.valueOf(chatId));
                    }
                }
            } else if (update.hasCallbackQuery()) {
                // 处理回调
                CallbackQuery callbackQuery = update.getCallbackQuery();
                User user = callbackQuery.getFrom();
                if (user.getIsBot()) {
                    return;
                }
                userService.initUser(user);
                String callbackData = callbackQuery.getData();
                if (StringUtils.isBlank(callbackData)) {
                    return;
                }
                handleUserCallBack(callbackData, update);
            } else if (update.hasMyChatMember()) {
                ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                // Only a left-to-member transition sends the greeting; other status changes send
                // nothing.
                if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                    // bot被加入群聊
                    Long chatId = chatMemberUpdated.getChat().getId();
                    sendMsg("大家好，我是TG国际娱乐机器人，请设置我为管理员，若未设置为管理员，请在输入命令时 @ 我", chatId.toString());
                }
            }
          } catch (Exception e) {
            log.error("处理update异常", e);
          }
        });
    }

    private boolean handleUserText(String text, Update update) {
        // Null or blank text counts as handled, so the chatId checks in the caller are skipped.
        if (StringUtils.isBlank(text)) {
            return true;
        }
        if (delegateMap.containsKey(text)) {
            log.info("接收到指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        // The fallback scans map values in HashMap order, not registration order. Each game is
        // visited once per key, so a non-matching game may get tryMatch twice. The first game that
        // matches wins.
        for (Game game : delegateMap.values()) {
            if (game.tryMatch(text)) {
                log.info("接收到指令消息：{}", text);
                game.execute(update);
                return true;
            }
        }
        return false;
    }

    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
        // Exact callback data is tried first; otherwise the handlers are scanned in HashMap order,
        // and the first whose tryMatch accepts the data runs.
        if (delegateCallBackMap.containsKey(callbackData)) {
            log.info("接收到callback消息：{}", callbackData);
            delegateCallBackMap.get(callbackData).execute(update);
            return true;
        }
        for (CallBackHandler callBackQuery : delegateCallBackMap.values()) {
            if (callBackQuery.tryMatch(callbackData)) {
                log.info("接收到callback消息：{}", callbackData);
                callBackQuery.execute(update);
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
     */
    public void sendMsg(String text, String chatId) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        // Sending goes through MessageSender, so failure handling is left to that class rather
        // than thrown from here.
        messageSender.send(response);
    }

    /**
     * Delegates to the shared sender built in the constructor.
     */
    public void deleteMessage(long chatId, int messageId) {
        messageSender.deleteMessage(chatId, messageId);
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
     * Exposes the sender built in either constructor; it is set before any registration or update
     * handling.
     */
    public MessageSender getMessageSender() {
        return this.messageSender;
    }

}
