/*
 * Webhook client for the chess-flip game: Telegram posts each update, and
 * `onWebhookUpdateReceived` queues it onto the bot thread pool and returns null. On a pool thread
 * it checks the bot switch, skips bot senders, and initialises the user and their score. It then
 * sends private chats a fixed hint, routes group text to a `ChessFlipHandler` by exact command key
 * or `tryMatch`, routes button data by `tryMatchCallBack`, and greets a group that newly added the
 * bot. The command map and handler list both come from `registerHandler`, which must run before
 * updates arrive.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.chessflip.ChessFlipHandler;
import com.brabevia.game_bot.chessflip.service.ChessFlipScoreService;
import com.brabevia.game_bot.scheduler.ChessFlipSchedulerJob;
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

public class TelegramChessFlipBotClientOfWebHook extends TelegramWebhookBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramChessFlipBotClientOfWebHook.class);

    private String token;
    private String userName;
    /**
     * Returned by `getBotPath`; the library uses it to build this bot's webhook path.
     */
    private String botPath;
    private UserService userService;
    private SysConfigService sysConfigService;
    private ChessFlipMessageSender messageSender;
    private ChessFlipScoreService gomokuScoreService;
    /**
     * Each handler that declares a command appears here under "cmd@userName" and under bare "cmd".
     */
    private Map<String, ChessFlipHandler> delegateMap = new HashMap<>();

    /**
     * Dispatch order for both text and callbacks; null until `registerHandler` receives a
     * non-empty list.
     */
    private List<ChessFlipHandler> handlers;

    public TelegramChessFlipBotClientOfWebHook(DefaultBotOptions botOptions,
                                               String token,
                                               String userName,
                                               String botPath,
                                               UserService userService,
                                               ChessFlipScoreService gomokuScoreService,
                                               SysConfigService sysConfigService,
                                               ChessFlipSchedulerJob schedulerJob
                                               ) {
        // The scheduler job comes last in this constructor's parameters, unlike in the
        // long-polling client.
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.botPath = botPath;
        this.gomokuScoreService = gomokuScoreService;
        this.sysConfigService = sysConfigService;
        this.messageSender = new ChessFlipMessageSender(this);
        // The scheduler shares the sender that every handler receives in `registerHandler`.
        schedulerJob.setMessageSender(messageSender);
    }

    /**
     * Leaves the bot path and all services null, yet update handling reads the services, so
     * processing updates needs the full constructor.
     */
    public TelegramChessFlipBotClientOfWebHook(DefaultBotOptions botOptions,
                                      String token,
                                      String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new ChessFlipMessageSender(this);
    }

    public void registerHandler(List<ChessFlipHandler> handlers) {
        if(CollectionUtils.isNotEmpty(handlers)) {
            for (ChessFlipHandler handler : handlers) {
                handler.registerMessageSender(messageSender);
                // Handlers also receive the bot name directly as the argument to `tryMatch` and
                // `tryMatchCallBack`.
                handler.registerBotName(this.userName);
                String command = handler.cmd();
                // Command-less handlers skip the map but stay in `handlers`, reachable only by
                // pattern matching.
                if(command == null) {
                    continue;
                }
                String key = command + "@" + userName;
                delegateMap.put(key, handler);
                //非群组也支持无用户名模式使用机器人
                delegateMap.put(command, handler);
            }
            // Replaces any earlier list with this one, while `delegateMap` keeps keys added by
            // earlier calls.
            this.handlers = handlers;
        }
    }

    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // Not awaited. With a multi-threaded pool, several updates may run at once and complete
        // out of order.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                // Checked per update by bot username. When it is off, nothing is handled,
                // including the greeting on join.
                if(!sysConfigService.isBotSwitchOn(this.userName)) {
                    //机器人总开关
                    return;
                }
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    // Bot senders are dropped before `initUser`, so no user or score is created
                    // for them.
                    if(user.getIsBot()) {
                        //屏蔽其他机器人
                        return ;
                    }
                    //初始化用户
                    initUser(user);
                    String text = message.getText();
                    Chat chat = message.getChat();
                    Long chatId = chat.getId();
                    String chatType = chat.getType();

                    // Private chats never reach a handler; each message there just gets this hint.
                    if(ChatUtil.isPrivateChat(chatType)) {
                        //私聊消息
                        send("ChessFlip Bot，请加入群组后再进行操作", chatId.toString());

                    } else if(ChatUtil.isGroupChat(chatType)) {
                        //群组消息
                        //处理用户发送的文本信息
                        if (handleUserText(text, update)) return;
                    }

                } else if(update.hasCallbackQuery()){
                    CallbackQuery callbackQuery = update.getCallbackQuery();
                    User user = callbackQuery.getFrom();
                    if(user.getIsBot()) {
                        return ;
                    }
                    //初始化用户
                    initUser(user);

                    //处理用户触发的回调按钮
                    String callbackData = callbackQuery.getData();
                    // Blank data stops here, after the user and score have already been
                    // initialised.
                    if(StringUtils.isBlank(callbackData)) {
                        return ;
                    }
                    //机器人回复回调消息
                    handleUserCallBack(callbackData, update);

                } else if(update.hasMyChatMember()) {
                    ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                    String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                    String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                    // Greets only when the bot goes from "left" to "member"; other status changes
                    // are ignored.
                    if("member".equals(newStatus) && "left".equals(oldStatus)) {
                        //bot 被加入群组
                        Chat chat = chatMemberUpdated.getChat();
                        Long chatId = chat.getId();
                        // A failed `send` throws a `RuntimeException`, which the catch below logs.
                        send(LinkUtil.globalWelcome("象棋翻翻棋游戏 Bot")
                                , chatId.toString());
                    }
                }
            } catch (Exception e) {
                log.error("error occurs while handling message: ", e);
            }
        });
        // The webhook reply carries no method; answers are sent separately through `send` or the
        // handlers' sender.
        return null;
    }

    /**
     * Creates the user record and the score entry for the user's id before any handler runs.
     */
    private void initUser(User user) {
        userService.initUser(user);
        gomokuScoreService.initUserScore(user.getId());
    }

    /**
     * A true result means the text was blank or handled. The exact key comes first, for example
     * "/cmd" or "/cmd@botname", then handlers in list order.
     */
    private boolean handleUserText(String text, Update update) {
        if(StringUtils.isBlank(text)) {
            return true;
        }
        // 非游戏命令
        // 当为此机器人设置命令的时候会出现这种情况 /xxxx@botname
        if (delegateMap.containsKey(text)) {
            log.info("接收到象棋翻翻棋指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        // 游戏命令
        for (ChessFlipHandler handler : handlers) {
            // The first handler accepting this bot name and text wins; the later ones are not
            // tried.
            if(handler.tryMatch(this.userName, text)) {
                log.info("接收到象棋翻翻棋指令消息：{}", text);
                handler.execute(update);
                return true;
            }
        }
        return false;
    }

    /**
     * There is no key lookup here: only `tryMatchCallBack` is tried in list order, and the caller
     * ignores the result.
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if(StringUtils.isBlank(callbackData)) {
            return true;
        }
        // 游戏命令
        for (ChessFlipHandler handler : handlers) {
            if(handler.tryMatchCallBack(this.userName, callbackData)) {
                log.info("接收到象棋翻翻棋callback消息：{}", callbackData);
                handler.executeCallBack(update);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends through `execute` and returns the sent `Message`; on failure it logs, then rethrows
     * wrapped in a `RuntimeException`.
     */
    public Message send(String text, String chatId) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        try {
            return execute(response);
        } catch (Exception ex){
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
     * Supplies the path that the library serves this bot's webhook under.
     */
    @Override
    public String getBotPath() {
        return this.botPath;
    }
}
