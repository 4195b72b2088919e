/*
 * Receives bot updates through a webhook and, like the polling Gomoku client, does the real work
 * on a shared thread pool. There it checks the per-bot switch, records the sender, and routes
 * group text and button callbacks to the registered Gomoku handlers. The webhook call itself
 * returns at once with no reply method. registerHandler fills the command map and handler list
 * that the routing reads, so it must run before updates arrive. Handlers and the scheduler job
 * share one GomokuMessageSender built on this client.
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
import org.telegram.telegrambots.bots.TelegramWebhookBot;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

public class TelegramGomokuBotClientOfWebHook extends TelegramWebhookBot {
    private static final Logger log = LoggerFactory.getLogger(TelegramGomokuBotClientOfWebHook.class);
    private String token;
    private String userName;
    /**
     * Path segment handed to the webhook framework through getBotPath; only the full constructor
     * sets it, the short one leaves it null.
     */
    private String botPath;

    private UserService userService;
    private SysConfigService sysConfigService;
    private GomokuMessageSender messageSender;
    private GomokuScoreService gomokuScoreService;
    /**
     * Each handler with a command is stored under both the bare command and command@botname. For
     * bot MyBot, "/new" and "/new@MyBot" therefore resolve to the same handler.
     */
    private Map<String, GomokuHandler> delegateMap = new HashMap<>();
    /**
     * Registration order matters: the matching loops take the first handler whose tryMatch or
     * tryMatchCallBack accepts.
     */
    private List<GomokuHandler> handlers;

    public TelegramGomokuBotClientOfWebHook(DefaultBotOptions botOptions,
                                            String token,
                                            String userName,
                                            String botPath,
                                            UserService userService,
                                            GomokuScoreService gomokuScoreService,
                                            SysConfigService sysConfigService,
                                            GomokuSchedulerJob schedulerJob) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.botPath = botPath;
        this.gomokuScoreService = gomokuScoreService;
        this.sysConfigService = sysConfigService;
        this.messageSender = new GomokuMessageSender(this);
        // Gives the scheduler job the same sender as the handlers, so scheduled messages also go
        // out through this webhook client.
        schedulerJob.setMessageSender(this.messageSender);
    }

    /**
     * Leaves the user, score and config services and botPath unset; handling an update needs
     * those, so only the full constructor suits live use.
     */
    public TelegramGomokuBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new GomokuMessageSender(this);
    }

    /**
     * All handlers receive the sender and bot name. A handler whose cmd is null is kept only in
     * the list and is reached by pattern matching alone. For duplicate commands, the last handler
     * registered owns the map keys. A null or empty list is a no-op.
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
            // Overwrites the list on each call, but earlier map entries are never removed.
            this.handlers = handlers;
        }
    }

    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // Hands the update to the pool so the webhook request is not held open while handlers run;
        // several updates can be processed at once.
        ThreadPoolUtils.getThreadPoolForBot().submit(()-> {
            try {
                // Evaluated before anything else, so with the switch off no user is recorded and
                // no reply is sent.
                if (!sysConfigService.isBotSwitchOn(userName)) {
                    return;
                }
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    // Messages sent by bots are ignored, which keeps them out of the user tables.
                    if (user.getIsBot()) {
                        return;
                    }
                    // Creates the user and then the score record; it happens for private chats
                    // too, since it precedes the chat-type branch.
                    initUser(user);
                    String text = message.getText();
                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();
                    if (ChatUtil.isPrivateChat(chatType)) {
                        send("🎮 Gomoku Bot 小提示  \n先邀请我进群并让我当个管理员吧～这样我才能陪大家一起玩 😄  \n\n🎮 Gomoku Bot Tip\nAdd me to your group and make me an admin so I can join the fun! 😄",
                                chatId.toString());
                    } else if (ChatUtil.isGroupChat(chatType)) {
                        // Group chats only; blank text, matched commands and unmatched text all
                        // end the task with no further reply.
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
                    // Welcome only when the bot goes from left to member, which is how this code
                    // detects being added to a chat.
                    if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                        Long chatId = chatMemberUpdated.getChat().getId();
                        send(LinkUtil.globalWelcome("五子棋游戏 Bot (支持有禁手 / 无禁手模式)"), chatId.toString());
                    }
                }

            } catch (Exception e) {
                // Handler errors and send failures are logged here and not rethrown, so the pool
                // task ends quietly.
                log.error("error occurs while handling message: ", e);
            }
        });
        // Always null: the reply to the webhook carries no method, and all answers go out later
        // through send or the message sender.
        return null;
    }

    private void initUser(User user) {
        userService.initUser(user);
        gomokuScoreService.initUserScore(user.getId());
    }

    /**
     * An exact map hit wins before any tryMatch call; otherwise handlers are asked in list order.
     * The return is true for blank or handled text, and false when no handler matched.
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
     * There is no exact-key step here; each handler's tryMatchCallBack is asked in turn, and only
     * the first acceptor runs.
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
     * Sends plain text and returns the resulting message. Any API exception is logged, then
     * wrapped in a RuntimeException for the caller.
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

    @Override
    public String getBotPath() {
        return this.botPath;
    }

}
