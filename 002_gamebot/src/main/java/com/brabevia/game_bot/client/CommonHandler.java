/*
 * Routes each incoming bot update to the game or button handler that claims it. At startup init
 * fills two lookup maps, one from command text to Game beans and one from callback ids to
 * CallBackHandler beans, and hands each bean the shared MessageSender. handle splits text messages
 * from button presses, ignores bot senders, initialises the user, then tries an exact key before
 * asking each registered object's tryMatch. Private-chat text no game takes falls through to
 * ActionService, while group text only answers the chat-id request.
 */
package com.brabevia.game_bot.client;

import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.service.ActionService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.ChatUtil;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class CommonHandler {
    private static final Logger log = LoggerFactory.getLogger(CommonHandler.class);
    @Value("${bot.token}")
    private String token;

    @Value("${bot.username}")
    private String username;

    @Value("${bot.webhook:false}")
    private boolean botWebhook;

    @Value("${bot.webhook.url}")
    private String botWebhookUrl;

    @Value("${bot.webhook.botPath}")
    private String botWebhookBotPath;

    @Value("${bot.webhook.switch}")
    private boolean switchOn;


    @Autowired
    private UserService userService;

    @Autowired
    private ActionService actionService;

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Every Game bean in the context, registered into delegateMap by init.
     */
    @Autowired
    private List<Game> games;

    @Autowired
    private List<CallBackHandler> callbackQueries;

    @Autowired
    private MessageSender messageSender;


    /**
     * Maps command text to its game; one game sits under two or three keys, so values() can repeat
     * a game.
     */
    private Map<String, Game> delegateMap = new HashMap<>();
    /**
     * Maps a handler's callbackData() id to that handler; a later handler with the same id
     * replaces the earlier one.
     */
    private Map<String, CallBackHandler> delegateCallBackMap = new HashMap<>();

    /**
     * Runs after injection, so both lists and messageSender are set; handle relies on the maps
     * filled here.
     */
    @PostConstruct
    public void init() {
        registerGames(games);
        registerButtons(callbackQueries);
    }

    /**
     * Example: command "/dice" with username "MyBot" gives keys "/dice@MyBot" and "/dice", plus
     * the cmdDesc text when not blank; a clashing key from a later game overwrites the earlier
     * entry.
     */
    public void registerGames(List<Game> games) {
        if (CollectionUtils.isNotEmpty(games)) {
            for (Game game : games) {
                game.registerMessageSender(messageSender);
                String command = game.command();
                String key = command + "@" + username;
                delegateMap.put(key, game);
                delegateMap.put(command, game);
                String cmdDesc = game.cmdDesc();
                if (StringUtils.isNotBlank(cmdDesc)) {
                    delegateMap.put(cmdDesc, game);
                }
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

    /**
     * Only message and callback-query updates are acted on; a Throwable from anywhere is logged
     * and then rethrown so the caller still sees it.
     */
    public void handle(Update update) {
        try {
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
                if (ChatUtil.isPrivateChat(chatType)) {
                    Long userId = chat.getId();
                    // Blank text returns true here, so messages without text stop before the
                    // chatId echo and ActionService.
                    if (handleUserText(text, update)) {
                        return;
                    }
                    // There is no return after the echo, so the text "chatId" still goes on to
                    // ActionService.
                    if ("chatId".equals(text)) {
                        messageSender.sendSimpleMessages(userId, String.valueOf(userId));
                    }
                    actionService.handleAction(userId, text);
                } else if (ChatUtil.isGroupChat(chatType)) {
                    Long chatId = chat.getId();
                    if (handleUserText(text, update)) {
                        return;
                    }
                    // In groups only this bot-addressed request is answered; other unmatched text
                    // is dropped.
                    if (("@" + username + " chatId").equals(text)) {
                        messageSender.sendSimpleMessages(chatId, String.valueOf(chatId));
                        return;
                    }
                }
            } else if (update.hasCallbackQuery()) {
                CallbackQuery callbackQuery = update.getCallbackQuery();
                //首先判断来的消息是否为bot，是的话直接忽略
                User user = callbackQuery.getFrom();
                if (user.getIsBot()) {
                    return;
                }
                userService.initUser(user);
                String callbackData = callbackQuery.getData();
                // Blank data is skipped; the boolean result of handleUserCallBack is not used.
                if (!StringUtils.isBlank(callbackData)) {
                    handleUserCallBack(callbackData, update);
                }
            }
        } catch (Throwable e) {
            log.error("global throwable occurs: ", e);
            throw e;
        }
    }

    /**
     * Returns true when the text is consumed: blank text, an exact delegateMap key, or the first
     * game whose tryMatch accepts it, asked in HashMap order, which is not fixed.
     */
    private boolean handleUserText(String text, Update update) {
        if (StringUtils.isBlank(text)) {
            return true;
        }
        if (delegateMap.containsKey(text)) {
            log.info("接收到指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        } else {
            for (Game game : delegateMap.values()) {
                if (game.tryMatch(text)) {
                    log.info("接收到指令消息：{}", text);
                    game.execute(update);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as handleUserText for button presses: exact id first, then the first handler
     * whose tryMatch accepts the data.
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
        if (delegateCallBackMap.containsKey(callbackData)) {
            log.info("接收到callback消息：{}", callbackData);
            delegateCallBackMap.get(callbackData).execute(update);
            return true;
        } else {
            for (CallBackHandler callBackQuery : delegateCallBackMap.values()) {
                if (callBackQuery.tryMatch(callbackData)) {
                    log.info("接收到callback消息：{}", callbackData);
                    callBackQuery.execute(update);
                    return true;
                }
            }
        }
        return false;
    }

}
