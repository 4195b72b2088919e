/*
 * Runs the Reversi bot by long polling, passing each update to a shared thread pool. There it
 * checks the per-bot switch, records the sender, and dispatches group text and button callbacks to
 * the registered Reversi handlers. registerHandler must run first because it fills the command map
 * and handler list that dispatch reads. Handlers and the scheduler job share one
 * ReversiMessageSender built on this client. Private chats get a fixed hint, and being added to a
 * chat triggers a welcome.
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

public class TelegramReversiBotClient extends TelegramLongPollingBot {
    private static final Logger log = LoggerFactory.getLogger(TelegramReversiBotClient.class);
    private String token;
    private String userName;

    private UserService userService;
    private SysConfigService sysConfigService;
    private ReversiMessageSender messageSender;
    /**
     * Holds the ReversiScoreService despite its name; initUser is its only user.
     */
    private ReversiScoreService gomokuScoreService;
    /**
     * Two keys per handler command, bare and command@botname. For bot RevBot, "/play" and
     * "/play@RevBot" map to the same handler.
     */
    private Map<String, ReversiHandler> delegateMap = new HashMap<>();
    /**
     * Scanned in registration order by the fallback matchers; the first acceptor wins.
     */
    private List<ReversiHandler> handlers;

    public TelegramReversiBotClient(DefaultBotOptions botOptions,
                                    String token,
                                    String userName,
                                    UserService userService,
                                    ReversiScoreService gomokuScoreService,
                                    ReversiSchedulerJob schedulerJob,
                                    SysConfigService sysConfigService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        this.gomokuScoreService = gomokuScoreService;
        this.messageSender = new ReversiMessageSender(this);
        // Shares the handlers' sender with the scheduler job, so timed messages are sent by this
        // client.
        schedulerJob.setMessageSender(this.messageSender);
    }

    /**
     * Leaves every service field null, so update handling depends on the full constructor.
     */
    public TelegramReversiBotClient(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new ReversiMessageSender(this);
    }

    /**
     * Each handler gets the sender and bot name first. Handlers with a null cmd are left out of
     * the map but kept in the list. A duplicate command makes the later handler own the key. A
     * null or empty list changes nothing.
     */
    public void registerHandler(List<ReversiHandler> handlers) {
        if(CollectionUtils.isNotEmpty(handlers)) {
            for (ReversiHandler handler : handlers) {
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
            // Replaces the previous list; map keys from earlier calls persist.
            this.handlers = handlers;
        }
    }

    @Override
    public void onUpdateReceived(Update update) {
        // Queued on the pool so the polling thread is freed at once; updates can overlap and
        // complete out of order.
        ThreadPoolUtils.getThreadPoolForBot().submit(()-> {
            try {
                // The switch is read per update before any other work, so turning it off stops
                // replies and user recording alike.
                if (!sysConfigService.isBotSwitchOn(userName)) {
                    return;
                }
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    // Precedes the chat-type branch, so private-chat senders are recorded too.
                    initUser(user);
                    String text = message.getText();
                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();
                    if (ChatUtil.isPrivateChat(chatType)) {
                        // Fixed hint asking the user to join a group; the message text is not
                        // inspected.
                        send("Reversi Bot，请加入群组后再进行操作", chatId.toString());
                    } else if (ChatUtil.isGroupChat(chatType)) {
                        // Only group chats reach the handlers; other chat types get nothing.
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
                    // Unmatched callback data is dropped without a reply.
                    handleUserCallBack(callbackData, update);
                } else if (update.hasMyChatMember()) {
                    ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                    String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                    String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                    // Only the left-to-member change of the bot's own status sends the welcome.
                    if ("member".equals(newStatus) && "left".equals(oldStatus)) {
                        Long chatId = chatMemberUpdated.getChat().getId();
                        send(LinkUtil.globalWelcome("黑白棋游戏 Bot"), chatId.toString());
                    }
                }

            } catch (Exception e) {
                // Catches handler errors and the RuntimeException from send, logging them without
                // notifying the chat.
                log.error("error occurs while handling message: ", e);
            }
        });
    }

    private void initUser(User user) {
        userService.initUser(user);
        gomokuScoreService.initUserScore(user.getId());
    }

    /**
     * Blank text counts as handled and returns true. Exact command keys are checked before any
     * tryMatch, so a registered command cannot be claimed by another handler's pattern.
     */
    private boolean handleUserText(String text, Update update) {
        if (StringUtils.isBlank(text)) {
            return true;
        }
        if(this.delegateMap.containsKey(text)) {
            log.info("接收到黑白棋指令消息：{}", text);
            this.delegateMap.get(text).execute(update);
            return true;
        }
        for(ReversiHandler handler : this.handlers) {
            if(handler.tryMatch(this.userName, text)) {
                log.info("接收到黑白棋指令消息：{}", text);
                handler.execute(update);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks each handler's tryMatchCallBack in order and runs only the first that accepts.
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
        for(ReversiHandler handler : this.handlers) {
            if(handler.tryMatchCallBack(this.userName, callbackData)) {
                log.info("接收到黑白棋callback消息：{}", callbackData);
                handler.executeCallBack(update);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends plain text and returns the sent message. Failures are logged, then rethrown as a
     * RuntimeException wrapping the cause.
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
