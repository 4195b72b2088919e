/*
 * Receives bot updates by long polling and hands each one to a shared thread pool. On the pool,
 * the task checks the per-bot switch, records the sender, and routes group text and button
 * callbacks to the registered Gomoku handlers. registerHandler builds the lookup map and handler
 * list that this routing reads, so it must run before group text or callbacks arrive. All handlers
 * and the scheduler job share one GomokuMessageSender built around this client. Private-chat
 * messages get a fixed hint instead of routing, and the bot being added to a chat triggers a
 * welcome.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.gomoku.GomokuHandler;
import com.brabevia.game_bot.gomoku.service.GomokuScoreService;
import com.brabevia.game_bot.scheduler.GomokuSchedulerJob;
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

public class TelegramGomokuBotClient extends TelegramLongPollingBot {
    private static final Logger log = LoggerFactory.getLogger(TelegramGomokuBotClient.class);
    private String token;
    private String userName;

    private UserService userService;
    private SysConfigService sysConfigService;
    private GomokuMessageSender messageSender;
    private GomokuScoreService gomokuScoreService;
    /**
     * Exact-text lookup: each handler with a command appears under two keys, the bare command and
     * command@botname. With bot name MyBot, both "/start" and "/start@MyBot" reach the same
     * handler.
     */
    private Map<String, GomokuHandler> delegateMap = new HashMap<>();
    /**
     * Kept in registration order; the fallback matching loops scan it front to back and stop at
     * the first handler that accepts.
     */
    private List<GomokuHandler> handlers;

    public TelegramGomokuBotClient(DefaultBotOptions botOptions,
                                   String token,
                                   String userName,
                                   UserService userService,
                                   GomokuScoreService gomokuScoreService,
                                   GomokuSchedulerJob schedulerJob,
                                   SysConfigService sysConfigService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        this.gomokuScoreService = gomokuScoreService;
        this.messageSender = new GomokuMessageSender(this);
        // The scheduler job gets the same sender the handlers get, so timed messages and command
        // replies both go out through this client.
        schedulerJob.setMessageSender(this.messageSender);
    }

    /**
     * Sets only the credentials and the sender; the services that onUpdateReceived calls stay
     * null, so update handling needs the full constructor.
     */
    public TelegramGomokuBotClient(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new GomokuMessageSender(this);
    }

    /**
     * Every handler gets the sender and bot name, even one whose cmd is null; such a handler stays
     * out of the map but still joins the list for pattern matching. A null or empty list changes
     * nothing. If two handlers share a command, the later one replaces the earlier in the map.
     */
    public void registerHandler(List<GomokuHandler> handlers) {
        if(CollectionUtils.isNotEmpty(handlers)) {
            for (GomokuHandler handler : handlers) {
                handler.registerMessageSender(this.messageSender);
                handler.registerBotName(this.userName);
                String command = handler.cmd();
                if (command == null) {
                    continue;
                }
                String key = command + "@" + this.userName;
                this.delegateMap.put(key, handler);
                this.delegateMap.put(command, handler);
            }
            // Replaces any earlier list rather than adding to it, while map entries from earlier
            // calls remain.
            this.handlers = handlers;
        }
    }

    @Override
    public void onUpdateReceived(Update update) {
        // Work is queued so the polling thread returns at once; updates may therefore run
        // concurrently and finish out of arrival order.
        ThreadPoolUtils.getThreadPoolForBot().submit(()-> {
            try {
                // Checked first, so a switched-off bot does nothing at all for the update, not
                // even recording the user.
                if (!sysConfigService.isBotSwitchOn(userName)) {
                    return;
                }
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    // Messages from other bots are dropped before any user record is created.
                    if (user.getIsBot()) {
                        return;
                    }
                    // Runs before the chat-type check, so senders in private chats are recorded as
                    // well.
                    initUser(user);
                    String text = message.getText();
                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();
                    if (ChatUtil.isPrivateChat(chatType)) {
                        send("🎮 Gomoku Bot 小提示  \n先邀请我进群并让我当个管理员吧～这样我才能陪大家一起玩 😄  \n\n🎮 Gomoku Bot Tip\nAdd me to your group and make me an admin so I can join the fun! 😄",
                                chatId.toString());
                    } else if (ChatUtil.isGroupChat(chatType)) {
                        // Only group-type chats are routed; a chat that is neither private nor
                        // group gets no reply.
                        if(handleUserText(text, update)){
                            return;
                        }
                    }
                } else if (update.hasCallbackQuery()){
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
                    // Fires only on the change from left to member; any other status change of the
                    // bot sends nothing.
                    if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                        Long chatId = chatMemberUpdated.getChat().getId();
                        send(LinkUtil.globalWelcome("五子棋游戏 Bot (支持有禁手 / 无禁手模式)"), chatId.toString());
                    }
                }

            } catch (Exception e) {
                // Any failure, including the RuntimeException that send throws, ends here and is
                // only logged; nothing is reported back to the chat.
                log.error("error occurs while handling message: ", e);
            }
        });
    }

    private void initUser(User user) {
        userService.initUser(user);
        gomokuScoreService.initUserScore(user.getId());
    }

    /**
     * Returns true when the text is blank or a handler took it, and false when nothing matched.
     * Exact map hits are tried before the tryMatch scan, so a command registered through cmd wins
     * over pattern matching in any handler.
     */
    private boolean handleUserText(String text, Update update) {
        if (StringUtils.isBlank(text)) {
            return true;
        }
        if(this.delegateMap.containsKey(text)) {
            log.info("接收到五子棋指令消息：{}", text);
            this.delegateMap.get(text).execute(update);
            return true;
        }
        for(GomokuHandler handler : this.handlers) {
            if(handler.tryMatch(this.userName, text)) {
                log.info("接收到五子棋指令消息：{}", text);
                handler.execute(update);
                return true;
            }
        }
        return false;
    }

    /**
     * Callbacks skip the map and go straight to tryMatchCallBack in list order; the first handler
     * that accepts the data handles it, and unmatched data is ignored.
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
        for(GomokuHandler handler : this.handlers) {
            if(handler.tryMatchCallBack(this.userName, callbackData)) {
                log.info("接收到五子棋callback消息：{}", callbackData);
                handler.executeCallBack(update);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends plain text to a chat ID and returns the sent message. Checked API failures are logged
     * and rethrown unchecked, so callers need not declare them.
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
        return this.userName;
    }

    @Override
    public String getBotToken() {
        return this.token;
    }

}
