/*
 * Receives Telegram webhook updates and routes each one, on a bot thread pool, to a registered
 * Game command, a CallBackHandler button, the user's ActionService input step, a random group
 * jackpot, or a welcome message when the bot joins a group. registerGames and registerButtons fill
 * the two lookup maps that routing reads, so they must run before updates arrive, and they hand
 * each handler the shared MessageSender. Every update must first pass the bot switch and the app
 * switch. Message and callback updates then skip bots, call initUser, and skip blacklisted users.
 * Replies are sent through MessageSender by sendMsg and sendPhoto, never returned in the webhook
 * response.
 */
package com.brabevia.game_bot.client;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.buttons.CallBackHandler;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.admincmd.structure.ChatCountContainer;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.scheduler.SchedulerJob;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.ActionService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramWebhookBot;
import org.telegram.telegrambots.meta.api.methods.BotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.InputFile;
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
    private GameService gameService;
    private AccountService accountService;
    private TransactionService transactionService;
    private ActionService actionService;
    private MessageSender messageSender;
    /**
     * Game lookup by command text. Each game sits under two keys, the bare command and the command
     * suffixed with "@" and the bot username, so its values hold each game twice.
     */
    private Map<String, Game> delegateMap = new HashMap<>();
    /**
     * Button lookup by exact callback data. A later handler with the same callbackData replaces
     * the earlier one.
     */
    private Map<String, CallBackHandler> delegateCallBackMap = new HashMap<>();

    public TelegramBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName,
                           String botPath, UserService userService, SchedulerJob schedulerJob, SysConfigService sysConfigService,
                           GameService gameService, AccountService accountService, TransactionService transactionService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.botPath = botPath;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        this.gameService = gameService;
        this.transactionService = transactionService;
        this.accountService = accountService;
        // 将当前客户端交给调度器
        schedulerJob.setClient(this);
        this.messageSender = new MessageSender(this);
    }

    /**
     * Sets only the token and username. The services, botPath and actionService stay null here.
     */
    public TelegramBotClientOfWebHook(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new MessageSender(this);
    }

    public void registerGames(List<Game> games) {
        if (CollectionUtils.isNotEmpty(games)) {
            for (Game game : games) {
                game.registerMessageSender(messageSender);
                String command = game.command();
                // format like /d@uname
                String key = command + "@" + userName;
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

    /**
     * Private text that no command takes goes to the user's pending input step (ActionService).
     */
    public void setActionService(ActionService actionService) {
        this.actionService = actionService;
    }

    @Override
    public BotApiMethod<?> onWebhookUpdateReceived(Update update) {
        // The update is processed asynchronously, and the method returns null at once below. Any
        // result reaches the chat through messageSender, not through the webhook HTTP reply.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                if (!sysConfigService.isBotSwitchOn(userName)) {
                    log.info("switch is off now");
                    return;
                }
                if (!gameService.isAppOn()) {
                    log.info("app is off now");
                    return;
                }
                if (update.hasMessage()) {
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    // initUser runs before the blacklist check, so blacklisted users are still
                    // initialised.
                    userService.initUser(user);
                    if (sysConfigService.isUserInBlackList(user.getId())) {
                        log.warn("user {} is in black list", user.getId());
                        return;
                    }
                    String text = message.getText();
                    Chat chat = message.getChat();
                    String chatType = chat.getType();
                    if (ChatUtil.isPrivateChat(chatType)) {
                        // In a private chat the chat id equals the sender's id, so this value
                        // serves as the user id.
                        Long userId = chat.getId();
                        // Blank text (for example a media-only message) also returns true here, so
                        // it never reaches handleAction.
                        if (handleUserText(text, update)) {
                            return;
                        }
                        if ("chatId".equals(text)) {
                            sendMsg(String.valueOf(userId), String.valueOf(userId));
                        }
                        // Any text not taken by a command, including "chatId", is passed to the
                        // user's pending input step.
                        actionService.handleAction(userId, text);
                        return;
                    }
                    if (ChatUtil.isGroupChat(chatType)) {
                        Long chatId = chat.getId();
                        if (handleUserText(text, update)) {
                            return;
                        }
                        // In groups the id request must mention the bot, e.g. "@mybot chatId", and
                        // the bot replies with the group's own id.
                        if (("@" + userName + " " + "chatId").equals(text)) {
                            sendMsg(String.valueOf(chatId), String.valueOf(chatId));
                        }
                        // Commands that no game matched, and groups not configured for automatic
                        // red packets, stop here and do not count toward the jackpot.
                        if (StringUtils.startsWith(text, "/")
                                || !sysConfigService.isAutoRedPackGroupId(chatId)) {
                            return;
                        }
                        // 针对群聊里面发送消息，随机给用户进行一个触发抢红包的开奖魔法
                        ChatCountContainer.addTalkCount(chatId, user.getId());
                        // The container counts this user's talk in this group and decides whether
                        // this message wins. When it does, it also removes the user id there.
                        if (ChatCountContainer.judgeIfSendLotteryAndRemoveUserId(chatId,
                                user.getId(), text, sysConfigService)) {
                            sendMoneyLottery(chatId, user, message.getMessageId());
                        }
                        return;
                    }
                    return;
                }
                if (update.hasCallbackQuery()) {
                    CallbackQuery callbackQuery = update.getCallbackQuery();
                    User user = callbackQuery.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    userService.initUser(user);
                    if (sysConfigService.isUserInBlackList(user.getId())) {
                        log.warn("user {} is in black list", user.getId());
                        return;
                    }
                    String callbackData = callbackQuery.getData();
                    if (StringUtils.isBlank(callbackData)) {
                        return;
                    }
                    handleUserCallBack(callbackData, update);
                    return;
                }
                // 机器人被邀请进群
                if (!update.hasMyChatMember()) {
                    return;
                }
                ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                // Only the change from "left" to "member" counts as the bot being added.
                // Promotions, kicks and other status changes are ignored.
                if (!"member".equals(newStatus) || !"left".equals(oldStatus)) {
                    return;
                }
                Long chatId = chatMemberUpdated.getChat().getId();
                // 欢迎语
                sendMsg("大家好，我是【示例助手】，请设置我为管理员，若未设置为管理员，请在输入命令时 @ 我", chatId.toString());
                return;
            } catch (Throwable e) {
                log.error("global throwable occurs: ", e);
                throw e;
            }
        });
        return null;
    }

    /**
     * @return true代表处理了就不需要后续操作，false代表内容没包含关键词
     */
    private boolean handleUserText(String text, Update update) {
        // Returning true on blank text makes callers stop, as if the text had been handled.
        if (StringUtils.isBlank(text)) {
            return true;
        }
        // Matching runs in three passes, and the first hit wins: an exact command key, then a
        // command's localized description, then each game's own tryMatch pattern.
        if (delegateMap.containsKey(text)) {
            log.info("接收到指令消息：{}", text);
            delegateMap.get(text).execute(update);
            return true;
        }
        // A reply keyboard sends a command's description (cmdDesc in the chat's language) as text,
        // which runs that command.
        Locale locale = sysConfigService.getLang(update.getMessage().getFrom().getId(), update.getMessage().getChatId());
        for (Game game : delegateMap.values()) {
            if (text.equals(game.cmdDesc(locale))) {
                log.info("接收到指令消息：{}", text);
                game.execute(update);
                return true;
            }
        }
        // HashMap order is not fixed, so if two games' tryMatch both accept the text, which one
        // runs is not fixed either.
        for (Game game : delegateMap.values()) {
            if (game.tryMatch(text)) {
                log.info("接收到指令消息：{}", text);
                game.execute(update);
                return true;
            }
        }
        return false;
    }

    /**
     * The exact data key is checked first, then each handler's tryMatch. The boolean result is not
     * used by the webhook caller.
     */
    private boolean handleUserCallBack(String callbackData, Update update) {
        if (StringUtils.isBlank(callbackData)) {
            return true;
        }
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

    public void sendMsg(String text, String chatId) {
        sendMsg(text, chatId, null, null);
    }

    /**
     * The optional consumer runs after chat, text and reply are set, so it can add markup or a
     * parse mode, or override those fields, before sending.
     */
    public void sendMsg(String text, String chatId, Integer replyMsgId, Consumer<SendMessage> consumer) {
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        if (replyMsgId != null) {
            response.setReplyToMessageId(replyMsgId);
        }
        if (consumer != null) {
            consumer.accept(response);
        }
        messageSender.send(response);
    }

    /**
     * Picks one of five bundled image names at random and opens it from "bonus/" on the classpath.
     * getResourceAsStream yields null when the name is not found.
     */
    private Pair<InputStream, String> randomGetLuckPics() {
        List<String> luckPics = Lists.newArrayList("img.png", "img_1.png", "img_2.png", "img_3.png", "img_4.png");
        String fileName = RandomJudger.randomGet(luckPics);
        return Pair.of(this.getClass().getClassLoader().getResourceAsStream("bonus/" + fileName), fileName);
    }

    /**
     * The supplier is called once, here while building the InputFile, and its stream is what gets
     * uploaded.
     */
    public void sendPhoto(String text, String chatId, Integer replyMsgId,
                          Supplier<InputStream> consumer, String fileName, String parseMode) {
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId);
        InputFile photo = new InputFile(consumer.get(), fileName);
        if (replyMsgId != null) {
            sendPhoto.setReplyToMessageId(replyMsgId);
        }
        sendPhoto.setPhoto(photo);
        sendPhoto.setParseMode(parseMode);
        sendPhoto.setCaption(text);
        messageSender.sendPhoto(sendPhoto);
    }

    /**
     * Credits a random jackpot to the user's cash inside a transaction, then posts a bold HTML
     * caption with a random image as a reply to the triggering message.
     */
    public void sendMoneyLottery(Long chatId, User user, Integer messageId) {
        Long userId = user.getId();
        Locale lang = sysConfigService.getLang(userId, chatId);
        transactionService.transactionalCall(() -> {
            try {
                // The per-chat configured base amount, with the given string used as the default
                // when the chat has none.
                String redPackMoney = sysConfigService.autoRedPackMoney(chatId.toString(), "5000000000000000");
                // 确保数额在一个合理的空间内
                String jackpotInChat = MoneyUtils.add(redPackMoney, MoneyUtils.getRandomBigInteger(MoneyUtils.multiplyInt(redPackMoney, "2")));
                AccountModel accountModel = accountService.queryAccount(userId);
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, jackpotInChat);
                // The update is passed both the new and the old cash. A false result becomes an
                // exception, which lands in the catch below.
                if (!accountService.updateAccount(userId, newCash, oldCash)) {
                    throw new RuntimeException("更新用户账户信息失败");
                }
                String firstName = StringUtils.defaultString(user.getFirstName(), "");
                String lastName = StringUtils.defaultString(user.getLastName(), "");
                String fullName = firstName + " " + lastName;
                // The full name and amount are put into the localized template, HTML-escaped, then
                // wrapped in bold. This matches the "html" parse mode passed to sendPhoto.
                String msg = TgHtmlUtil.wrapWithBold(TgHtmlUtil.htmlEscape(String.format(I18nUtils.getMessage(LanCode.JACKPOT_TEMPLATE, lang), fullName, MoneyUtils.formatMoney(jackpotInChat))));
                Pair<InputStream, String> pair = randomGetLuckPics();
                sendPhoto(msg, chatId.toString(), messageId, pair::getLeft, pair.getRight(), "html");
            } catch (Exception e) {
                // On any failure the user is marked as hit in the chat counter before the error is
                // rethrown to transactionalCall.
                ChatCountContainer.setHitUserMark(chatId, userId);
                log.error("send jack pot to user occurs error", e);
                throw new RuntimeException("send jack pot to user occurs error", e);
            }
        });
    }

    @Override
    public String getBotUsername() {
        return userName;
    }

    @Override
    public String getBotToken() {
        return token;
    }

    @Override
    public String getBotPath() {
        return botPath;
    }

    public MessageSender getMessageSender() {
        return messageSender;
    }
}
