/*
 * Runs a Telegram long-polling bot that sends each incoming update to a bot thread pool, drops it
 * if the bot's switch is off or the sender is a bot or blacklisted, and otherwise routes it. Text
 * messages go to registered Game handlers by exact command, localized description or pattern.
 * Callback button data goes to CallBackHandler instances the same way. Group chats flagged for
 * auto red packs count chatter and may pay a sender a random jackpot inside a transaction,
 * announced with a photo. All outgoing messages, photos and deletions go through one shared
 * MessageSender built around this client.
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
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.math.BigInteger;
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
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.CallbackQuery;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.ChatMemberUpdated;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

public class TelegramBotClient extends TelegramLongPollingBot {

    private static final Logger log = LoggerFactory.getLogger(TelegramBotClient.class);

    /**
     * Returned by getBotToken for the library's API calls.
     */
    private String token;
    private String userName;

    private UserService userService;
    private SysConfigService sysConfigService;
    private AccountService accountService;
    private TransactionService transactionService;
    private ActionService actionService;
    private MessageSender messageSender;


    /**
     * 斜杠命令处理类
     */
    private Map<String, Game> delegateMap = new HashMap<>();

    /**
     * callBack执行类
     */
    private Map<String, CallBackHandler> delegateCallBackMap = new HashMap<>();


    /**
     * Full constructor: stores the services, hands this client to the scheduler job, and builds
     * the MessageSender around this instance last.
     */
    public TelegramBotClient(DefaultBotOptions botOptions, String token, String userName, UserService userService,
                             SchedulerJob schedulerJob, SysConfigService sysConfigService, AccountService accountService,
                             TransactionService transactionService) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.userService = userService;
        this.sysConfigService = sysConfigService;
        this.accountService = accountService;
        this.transactionService = transactionService;
        schedulerJob.setClient(this);
        this.messageSender = new MessageSender(this);
    }

    /**
     * Lighter constructor that sets only the credentials and the message sender, without any
     * services or scheduler.
     */
    public TelegramBotClient(DefaultBotOptions botOptions, String token, String userName) {
        super(botOptions);
        this.token = token;
        this.userName = userName;
        this.messageSender = new MessageSender(this);
    }


    /**
     * Each game gets the shared sender and is stored under two keys so both a bare command and one
     * addressed to this bot match. For command "/dice" and userName "MyBot" the keys are
     * "/dice@MyBot" and "/dice". A later game with the same command replaces the earlier one, and
     * null or empty lists register nothing.
     */
    public void registerGames(List<Game> games){
        if(CollectionUtils.isNotEmpty(games)){
            for (Game game : games) {
                game.registerMessageSender(messageSender);
                String command = game.command();
                String key = command + "@" + this.userName;
                this.delegateMap.put(key, game);
                this.delegateMap.put(command, game);
            }
        }
    }
    /**
     * Private text that no command takes goes to the user's pending input step (ActionService).
     */
    public void setActionService(ActionService actionService) {
        this.actionService = actionService;
    }

    /**
     * Stores each handler under its exact callbackData after giving it the shared sender. A
     * duplicate callbackData keeps only the last handler.
     */
    public void registerButtons(List<CallBackHandler> callbackQueries){
        if(CollectionUtils.isNotEmpty(callbackQueries)){
            for (CallBackHandler callbackQuery : callbackQueries) {
                String callbackData = callbackQuery.callbackData();
                callbackQuery.registerMessageSender(messageSender);
                this.delegateCallBackMap.put(callbackData, callbackQuery);
            }
        }
    }


    @Override
    public void onUpdateReceived(Update update) {
        // Update handling is handed to the bot thread pool. Anything thrown is logged, then
        // rethrown inside that task.
        ThreadPoolUtils.getThreadPoolForBot().submit(() -> {
            try {
                if(!sysConfigService.isBotSwitchOn(userName)){
                    return;
                }
                if(update.hasMessage()){
                    Message message = update.getMessage();
                    User user = message.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    // The user is initialised before the blacklist check, so blacklisted users are
                    // still passed to initUser.
                    userService.initUser(user);

                    if(sysConfigService.isUserInBlackList(user.getId())){
                        log.warn("user {} is in black list", user.getId());
                        return;
                    }

                    String text = message.getText();
                    Chat chat = message.getChat();
                    String chatType = chat.getType();

                    if (ChatUtil.isPrivateChat(chatType)) {
                        // In a private chat the chat id is the user's own id, so it is used as the
                        // user id.
                        Long userId = chat.getId();

                        // handleUserText also returns true for blank text, so messages without
                        // text, such as photos, stop here.
                        if (handleUserText(text, update)) {
                            return;
                        }

                        // After replying with the id, "chatId" still falls through to the
                        // pending-action handler.
                        if("chatId".equals(text)){
                            this.sendMsg(String.valueOf(userId), String.valueOf(userId));
                        }
                        actionService.handleAction(userId, text);

                        return;
                    } else if (ChatUtil.isGroupChat(chatType)) {
                        Long chatId = chat.getId();

                        if (handleUserText(text, update)) {
                            return;
                        }

                        if (("@" + this.userName + " chatId").equals(text)) {
                            this.sendMsg(String.valueOf(chatId), String.valueOf(chatId));
                        }



                        // Slash text that matched no handler is dropped here, so it neither counts
                        // toward chat activity nor can trigger a jackpot.
                        if(StringUtils.startsWith(text, "/")){
                            return;
                        }

                        // Only groups configured for auto red packs count messages. The container
                        // decides from the count, the text and the config whether this user wins,
                        // and removes the user when it says yes.
                        if (sysConfigService.isAutoRedPackGroupId(chatId)) {
                            ChatCountContainer.addTalkCount(chatId, user.getId());
                            if (ChatCountContainer.judgeIfSendLotteryAndRemoveUserId(chatId, user.getId(), text, sysConfigService)) {
                                sendMoneyLottery(chatId, user, message.getMessageId());
                            }
                        }
                    }
                } else if (update.hasCallbackQuery()) {
                    CallbackQuery callbackQuery = update.getCallbackQuery();
                    User user = callbackQuery.getFrom();
                    if (user.getIsBot()) {
                        return;
                    }
                    userService.initUser(user);

                    if(sysConfigService.isUserInBlackList(user.getId())){
                        log.warn("user {} is in black list", user.getId());
                        return;
                    }
                    String callbackData = callbackQuery.getData();
                    // Blank callback data is dropped before routing. Unmatched data is also
                    // ignored, since the boolean result of handleUserCallBack is not used.
                    if(StringUtils.isBlank(callbackData)){
                        return;
                    }

                    handleUserCallBack(callbackData, update);

                } else if(update.hasMyChatMember()) {
                    ChatMemberUpdated chatMemberUpdated = update.getMyChatMember();
                    String newStatus = chatMemberUpdated.getNewChatMember().getStatus();
                    String oldStatus = chatMemberUpdated.getOldChatMember().getStatus();
                    // Greets only when this bot moves from "left" to "member". Other transitions,
                    // such as kicked to member or member to administrator, send nothing.
                    if(!"member".equals(newStatus) || !"left".equals(oldStatus)){
                        return;
                    }
                    Long chatId = chatMemberUpdated.getChat().getId();
                    this.sendMsg("大家好，我是TG国际娱乐机器人，请设置我为管理员，若未设置为管理员，请在输入命令时 @ 我", chatId.toString());
                }

            } catch (Throwable e){
                log.error("global throwable occurs: ", e);
                throw e;
            }
        });
    }



    /**
     * Returns true when the update is consumed, either because the text is blank or because a game
     * ran. Matching tries three steps in order: exact registered key, then each game's cmdDesc in
     * the sender's language for this chat, then each game's own tryMatch. The first hit runs and
     * stops the search.
     */
    private boolean handleUserText(String text, Update update){
        if(StringUtils.isBlank(text)){
            return true;
        }

        if (delegateMap.containsKey(text)) {
            log.info("接收到指令消息：{}", text);
            this.delegateMap.get(text).execute(update);
            return true;
        } else {
            // A reply keyboard sends a command's description (cmdDesc in the chat's language) as text,
            // which runs that command.
            Locale locale = sysConfigService.getLang(update.getMessage().getFrom().getId(), update.getMessage().getChatId());
            // values() holds every game twice because of the two keys, and HashMap order is
            // unspecified. If several games accept the same text, which one runs is not fixed.
            for (Game game : delegateMap.values()) {
                if (text.equals(game.cmdDesc(locale))) {
                    log.info("接收到指令消息：{}", text);
                    game.execute(update);
                    return true;
                }
            }
            for (Game game : this.delegateMap.values()) {
                if (game.tryMatch(text)) {
                    log.info("接收到指令消息：{}", text);
                    game.execute(update);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same two-step routing as handleUserText: exact callbackData first, then the first handler
     * whose tryMatch accepts it. Returns true on blank data or after a handler runs.
     */
    private boolean handleUserCallBack(String callbackData, Update update){
        if(StringUtils.isBlank(callbackData)){
            return true;
        }

        if(delegateCallBackMap.containsKey(callbackData)){
            log.info("接收到callback消息：{}", callbackData);
            delegateCallBackMap.get(callbackData).execute(update);
            return true;
        } else {
            for (CallBackHandler callBackQuery : this.delegateCallBackMap.values()) {
                if(callBackQuery.tryMatch(callbackData)){
                    log.info("接收到callback消息：{}", callbackData);
                    callBackQuery.execute(update);
                    return true;
                }
            }
            return false;
        }
    }

    public void sendMsg(String text, String chatId){
        this.sendMsg(text, chatId, null, null);
    }

    /**
     * The consumer runs after chat id, text and reply target are set, so it can add markup or
     * override any of them before the message is sent.
     */
    public void sendMsg(String text, String chatId, Integer replyMsgId, Consumer<SendMessage> consumer){
        SendMessage response = new SendMessage();
        response.setChatId(chatId);
        response.setText(text);
        if(replyMsgId != null) {
            response.setReplyToMessageId(replyMsgId);
        }
        if(consumer != null) {
            consumer.accept(response);
        }
        this.messageSender.send(response);
    }

    /**
     * Pays a jackpot inside transactionService.transactionalCall. The configured red-pack amount R
     * becomes jackpot = 2R + a random value from MoneyUtils.getRandomBigInteger(R); with R = "10"
     * and a random value of 3 the jackpot is "23". The amount is added to the user's cash and the
     * result is announced with a photo replying to the triggering message. The language is
     * resolved before the transaction from the user and the chat.
     */
    public void sendMoneyLottery(Long chatId, User user, Integer messageId){
        Long userId = user.getId();
        Locale lang = sysConfigService.getLang(userId, chatId);
        transactionService.transactionalCall(() -> {
            try {
                // Default amount passed to autoRedPackMoney, used as R when the chat has no
                // configured value.
                String baseAutoRedPackMoney = "5000000000000000";

                String redPackMoney = sysConfigService.autoRedPackMoney(chatId.toString(), baseAutoRedPackMoney);

                String bonusMoney = MoneyUtils.multiplyInt(redPackMoney, "2");
                BigInteger randomBigInteger = MoneyUtils.getRandomBigInteger(redPackMoney);
                String jackpotInChat = MoneyUtils.add(bonusMoney, randomBigInteger);

                //账上余额
                AccountModel accountModel = accountService.queryAccount(userId);
                String oldCash = accountModel.getCash();
                String newCash = MoneyUtils.add(oldCash, jackpotInChat);

                // The new and old cash values are both passed. A false result aborts the payout
                // with an exception before anything is sent.
                boolean b = accountService.updateAccount(userId, newCash, oldCash);
                if(!b){
                    throw new RuntimeException("更新用户账户信息失败");
                }

                String firstName = StringUtils.defaultString(user.getFirstName(), "");
                String lastName = StringUtils.defaultString(user.getLastName(), "");

                // Missing first or last names become empty strings, so fullName always has a
                // single space between the two parts.
                String fullName = firstName + " " + lastName;
                //htmlEscape
                String msg = TgHtmlUtil.wrapWithBold(TgHtmlUtil.htmlEscape(String.format(I18nUtils.getMessage(LanCode.JACKPOT_TEMPLATE, lang),
                        fullName, MoneyUtils.formatMoney(jackpotInChat))));

                Pair<InputStream, String> pair = randomGetLuckPics();
                this.sendPhoto(msg, chatId.toString(), messageId, pair::getLeft, pair.getRight(), "html");
            } catch (Exception e){
                // On any failure the user is marked in ChatCountContainer for this chat, then the
                // error is rethrown wrapped so transactionalCall sees the failure.
                ChatCountContainer.setHitUserMark(chatId, userId);
                log.error("send jack pot to user occurs error", e);
                throw new RuntimeException("send jack pot to user occurs error", e);
            }
        });
    }

    /**
     * The supplier is called once, right away, to build the InputFile. The parse mode applies to
     * the caption text.
     */
    public void sendPhoto(String text, String chatId, Integer replyMsgId, Supplier<InputStream> consumer, String fileName, String parseMode){
        SendPhoto sendPhoto = new SendPhoto();
        sendPhoto.setChatId(chatId);
        InputFile photo = new InputFile(consumer.get(), fileName);
        if(replyMsgId != null) {
            sendPhoto.setReplyToMessageId(replyMsgId);
        }
        sendPhoto.setPhoto(photo);
        sendPhoto.setParseMode(parseMode);
        sendPhoto.setCaption(text);

        this.messageSender.sendPhoto(sendPhoto);
    }

    /**
     * Picks one of five image names at random and opens it from the classpath under "bonus/". The
     * name is returned alongside so the upload keeps the file name. getResourceAsStream yields
     * null if the file is absent from the classpath.
     */
    private Pair<InputStream, String> randomGetLuckPics(){
        List<String> luckPics = Lists.newArrayList("img.png", "img_1.png", "img_2.png", "img_3.png", "img_4.png");
        String fileName = RandomJudger.randomGet(luckPics);
        return Pair.of(this.getClass().getClassLoader().getResourceAsStream("bonus/" + fileName), fileName);
    }

    /**
     * Forwards to the shared MessageSender, which performs the actual deletion.
     */
    public void deleteMessage(long chatId, int messageId){
        this.messageSender.deleteMessage(chatId, messageId);
    }

    @Override
    public String getBotUsername() {
        return userName;
    }

    @Override
    public String getBotToken() {
        return token;
    }

    public MessageSender getMessageSender() {
        return messageSender;
    }
}
