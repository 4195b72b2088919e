/*
 * Receives Telegram updates pushed by webhook and queues each one onto the bot thread pool, so
 * `onWebhookUpdateReceived` returns null at once and the real work happens later on a pool thread.
 * Text messages go to a `Game`, matched first by exact command key and then by each game's
 * `tryMatch`. Button presses go the same way to a `CallBackHandler`, and the bot's own arrival in
 * a chat triggers a greeting. `registerGames` and `registerButtons` fill the two lookup maps and
 * hand every delegate the one shared `MessageSender`, so they should run before updates arrive.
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
import org.telegram.telegrambots.bots.TelegramWebhookBot;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

public class TelegramBotClientOfWebHook extends TelegramWebhookBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramBotClientOfWebHook.class);

    private String token;
    private String userName;

    private String botPath;
    private UserService userService;

    private SysConfigService sysConfigService;

    private MessageSender messageSender;

    /**
     * Each game is stored twice, under "command@userName" and under the bare command, so both
     * spellings of a command reach the same `Game`.
     */
    private Map<String, Game> delegateMap = new HashMap<>();
    /**
     * Keyed by the exact callback data a handler declares; when two handlers declare the same
     * data, the one registered later replaces the earlier.
     */
    private Map<String, CallBackHandler> delegateCallBackMap = new HashMap<>();

    public TelegramBotClientOfWebHook(DefaultBotOptions botOptions,
                                      String token,
                                      String userName,
                                      String botPath,
                                      UserService userService,
                                      SchedulerJob schedulerJob,
                                      SysConfigService sysConfigService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.botPath = botPath;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        // The scheduler is handed this client before `messageSender` is assigned on the next line.
        schedulerJob.setClient(this);
        this.messageSender = new MessageSender(this);
    }

    /**
     * Sets only the token, name and sender. The bot path and both services stay null, while
     * `onWebhookUpdateReceived` reads both services, so handling updates needs the full
     * constructor.
     */
    public TelegramBotClientOfWebHook(DefaultBotOptions botOptions,
                                      String token,
                                      String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new MessageSender(this);
    }

    public void registerGames(List<Game> games) {
        if(CollectionUtils.isNotEmpty(games)) {
            for (Game game : games) {
                game.registerMessageSender(messageSender);
                String command = game.command();
                // Example: command "/play" with userName "gamebot" gives the key "/play@gamebot".
                // A second game with the same command overwrites both keys.
                String key = command + "@" + userName;
                delegateMap.put(key, game);
                //非群组也支持无用户名模式使用机器人
                delegateMap.put(command, game);
            }
        }
    }

    public void registerButtons(List<CallBackHandler> callbackQueries) {
        if(CollectionUtils.isNotEmpty(callbackQueries)) {
            for (CallBackHandler callbackQuery : callbackQueries) {
                String callbackData = callbackQuery.callbackData();
                callbackQuery.registerMessageSender(messageSender);
                delegateCallBackMap.put(callbackData, callbackQuery);
            }
        }
    }

    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // An exception here (for example a message with no sender) is caught and logged, since
        // the returned Future is discarded.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
            // The switch is looked up per update by the bot's username. When it is off, all three
            // branches below are skipped, including the join greeting.
            if(!sysConfigService.isBotSwitchOn(this.userName)) {
                //机器人总开关
                return;
            }
            if (update.hasMessage()) {
                Message message = update.getMessage();
                User user = message.getFrom();
                // Other bots are dropped before user initialisation, so they are never registered
                // as users.
                if(user.getIsBot()) {
                    //屏蔽其他机器人
                    return ;
                }
                //初始化用户
                userService.initUser(user);

                String text = message.getText();
                Chat chat = message.getChat();
                String chatType = chat.getType();

                // `handleUserText` runs first, so the "chatId" echo below answers only when the
                // text is non-blank and no game claims it.
                if (ChatUtil.isPrivateChat(chatType)) {
                    //私聊消息
                    //chatId就是当前用户的id
                    Long userId = chat.getId();
                    //处理用户发送的文本信息
                    if (handleUserText(text, update)) return;

                    // `sendMsg` takes the text first and the target second; both are the user's id
                    // here.
                    if ("chatId".equals(text)) {
                        //无用，用于获取用户的id
                        sendMsg(String.valueOf(userId), String.valueOf(userId));
                    }
                } else if (ChatUtil.isGroupChat(chatType)) {
                    //群组消息
                    Long chatId = chat.getId();
                    //处理用户发送的文本信息
                    if (handleUserText(text, update)) return;

                    // In groups the echo needs the exact text "@" + userName + " chatId", for
                    // example "@gamebot chatId".
                    if (("@" + userName + " chatId").equals(text)) {
                        //无用，用于获取群id
                        sendMsg(String.valueOf(chatId), String.valueOf(chatId));
                    }

                }
            } else if(update.hasCallbackQuery()){
                CallbackQuery callbackQuery = update.getCallbackQuery();
                User user = callbackQuery.getFrom();
                if(user.getIsBot()) {
                    return ;
                }
                //初始化用户
                userService.initUser(user);

                //处理用户触发的回调按钮
                String callbackData = callbackQuery.getData();
                // A press with blank data is ignored, but only after the user has already been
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
                // Greets only on the transition from "left" to "member". Any other pair of
                // statuses, such as being added straight to a different status, sends nothing.
                if("member".equals(newStatus) && "left".equals(oldStatus)) {
                    //bot 被加入群组
                    Chat chat = chatMemberUpdated.getChat();
                    Long chatId = chat.getId();
                    sendMsg("大家好，我是TG国际娱乐机器人，请设置我为管理员，若未设置为管理员，请在输入命令时 @ 我"
                            , chatId.toString());
                }
            }
            } catch (Exception e) {
                log.error("Failed to process update", e);
            }
        });
        // No Bot API method goes back in the webhook reply; every answer is sent separately
        // through `MessageSender`.
        return null;
    }

    /**
     * Returns true when the text is blank or a game handled it, which tells the caller to stop.
     * False lets the caller try the "chatId" echo.
     */
    private boolean handleUserText(String text, Update update) {
        if(StringUtils.isBlank(text)) {
            return true;
        }
        // 当为此机器人设置命令的时候会出现这种情况 /xxxx@botname
        if (delegateMap.containsKey(text)) {
            log.info("接收到指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        // 游戏多条命令处理
        for (Game game : delegateMap.values()) {
            if(game.tryMatch(text)) {
                log.info("接收到指令消息：{}", text);
                game.execute(update);
                return true;
            }
        }
        return false;
    }

    /**
     * Tries an exact lookup by callback data, then each handler's `tryMatch`, and runs the first
     * that fits. The caller ignores the returned flag.
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if(StringUtils.isBlank(callbackData)) {
            return true;
        }
        // 直接判断
        if(delegateCallBackMap.containsKey(callbackData)) {
            log.info("接收到callback消息：{}", callbackData);
            delegateCallBackMap.get(callbackData).execute(update);
            return true;
        }
        // 模糊判断
        for (CallBackHandler callBackQuery : delegateCallBackMap.values()) {
            if(callBackQuery.tryMatch(callbackData)) {
                log.info("接收到callback消息：{}", callbackData);
                callBackQuery.execute(update);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a plain text message and hands it to the shared sender; note that the text parameter
     * comes before the chat id.
     */
    public void sendMsg(String text, String chatId) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        messageSender.send(response);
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

    /**
     * Exposes the single sender that every registered game and button handler also holds.
     */
    public MessageSender getMessageSender() {
        return messageSender;
    }
}
