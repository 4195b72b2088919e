package com.brabevia.game_bot.games;

import com.google.common.collect.Lists;
import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.enums.GameType;
import com.brabevia.game_bot.enums.YcResultStatus;
import com.brabevia.game_bot.gameactive.Activity;
import com.brabevia.game_bot.games.admincmd.DistributeMessageCommand;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.GameModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.models.YcGameExtModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.AdService;
import com.brabevia.game_bot.service.GameService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.service.YcGameService;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RandomJudger;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.ThreadPoolUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

public abstract class BaseGame implements Game {
    private static final Logger log = LoggerFactory.getLogger(BaseGame.class);

    @Value("${disable.web.preview}")
    protected Boolean disableWebPreview;

    @Autowired
    protected UserService userService;
    @Autowired
    protected SysConfigService sysConfigService;
    @Autowired
    protected GameService gameService;
    @Autowired
    protected YcGameService ycGameService;
    @Autowired
    protected AccountService accountService;
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected AdService adService;

    protected MessageSender sender;

    @Value("${game_link}")
    protected String gameLink;

    @Autowired
    protected List<Activity> activities;

    protected Map<GameType, Activity> activityMap = new HashMap<>();

    protected List<LanCode> cheersLan = Lists.newArrayList(
            LanCode.CHEER_UP_1,
            LanCode.CHEER_UP_2,
            LanCode.CHEER_UP_3,
            LanCode.CHEER_UP_4,
            LanCode.CHEER_UP_5,
            LanCode.CHEER_UP_6,
            LanCode.CHEER_UP_7,
            LanCode.CHEER_UP_8,
            LanCode.CHEER_UP_9,
            LanCode.CHEER_UP_10,
            LanCode.CHEER_UP_11,
            LanCode.CHEER_UP_12,
            LanCode.CHEER_UP_13,
            LanCode.CHEER_UP_14,
            LanCode.CHEER_UP_15,
            LanCode.CHEER_UP_16,
            LanCode.CHEER_UP_17,
            LanCode.CHEER_UP_18,
            LanCode.CHEER_UP_19,
            LanCode.CHEER_UP_20
    );


    /**
     * Builds the type-to-activity map once after injection. If two activities report the same
     * type, the later one in the list replaces the earlier.
     */
    @PostConstruct
    public void init(){
        activities.forEach(activity -> activityMap.put(activity.getType(),activity));
    }

    /**
     * The sender is passed on to every activity as well, so they can send messages through this
     * game.
     */
    @Override
    public void registerMessageSender(MessageSender messageSender) {
        this.sender = messageSender;
        activities.forEach(activity -> activity.registerMessageSender(messageSender));
    }

    protected void setHeaderInfo(SendMessage responseMsg, Locale locale){
        responseMsg.setText(generateGameBeginHeadInfo(locale));
        responseMsg.setParseMode("HTML");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
    }

    abstract protected boolean accept(String chatType);

    /**
     * The base version leaves the text unset. Subclasses that refuse a chat type should fill in
     * the text before it is sent.
     */
    protected void setRejectInfo(SendMessage responseMsg,Locale locale){};

    /**
     * Default cap of 50; subclasses may override it.
     */
    protected int participantsLimit(){
        return 50;
    }

    protected void extraProcess(SendMessage responseMsg,Update update){};

    protected void exceptionHandle(Update update){};

    protected String getAdvertiseLink(Locale locale){
        return adService.queryAdStringByType(command(), locale);
    }

    protected String getAdvertiseLinkOfMarkDown(Locale locale){
        return adService.queryAdStringByTypeOfMarkDown(command(), locale);
    }

    protected String chineseName(Locale locale){
        return "";
    };

    protected String generateGameBeginHeadInfo(Locale locale){
        return generateGameBeginHeadInfo("" , locale);
    }

    protected String generateGameBeginHeadInfo(String innerContent, Locale locale){
        // The template takes three arguments in order: display name, inner content and ad link.
        return String.format(I18nUtils.getMessage(LanCode.GAME_BEGIN_TEMPLATE, locale), chineseName(locale), innerContent, getAdvertiseLink(locale));
    }

    protected boolean ignore(Update update){
        Message message = update.getMessage();
        User from = message.getFrom();
        return from.getIsBot();
    };

    protected Locale getCurrentLocale(Update update) {
        Message message = update.getMessage();
        User from = message.getFrom();
        Chat chat = message.getChat();
        String type = chat.getType();
        if (ChatUtil.isPrivateChat(type)) {
            return sysConfigService.getUserLan(from.getId().toString(), LocaleUtil.getDefault());
        } else {
            return sysConfigService.getGroupLan(chat.getId().toString(), LocaleUtil.getDefault());
        }
    }

    protected Locale getLang(Update update){
        Message message = update.getMessage();
        User from = message.getFrom();
        Chat chat = message.getChat();
        return sysConfigService.getLang(from.getId(), chat.getId());
    }

    @Override
    public void execute(Update update) {
        try{
            Message message = update.getMessage();
            Chat chat = message.getChat();
            Long chatId = chat.getId();
            String chatType = chat.getType();
            SendMessage responseMsg = new SendMessage();
            responseMsg.setChatId(chatId);

            // Bot senders are dropped before any locale lookup or reply. ignore assumes
            // update.getMessage() and its sender are non-null; an NPE there is caught by the outer
            // handler.
            if (ignore(update)) {
                log.info("ignored");
                return;
            }

            // The locale depends on the chat type: a private chat uses the user's language and a
            // group uses the group's language, both falling back to LocaleUtil.getDefault().
            Locale currentLocale = getCurrentLocale(update);

            // 如果是私聊/群聊,则check并发送错误信息
            if(!accept(chatType)){
                log.info("not accepted");
                setRejectInfo(responseMsg, currentLocale);
                sender.send(responseMsg);
                return;
            }


            // The gates run in a fixed order: chat type, then the global on/off switch for this
            // command, then the chat-level whitelist, then the per-command whitelist. Each one
            // replies and returns, so at most one refusal is sent.
            if(!gameService.isGameOn(command())){
                log.info("{} command is off now", command());
                String name = chineseName(currentLocale);
                // A blank chineseName (the base default is "") selects a template with no name
                // placeholder, so format is never called with a missing argument.
                if(StringUtils.isBlank(name)){
                    responseMsg.setText(I18nUtils.getMessage(LanCode.HINT_UPDATING_NOW, currentLocale));
                }else {
                    responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.IS_UPDATING, currentLocale), name));
                }

                sender.send(responseMsg);
                return;
            }

            if(!gameService.isGameOpenToSpecificChatId(chatId)){
                // A fresh message is built here, so nothing set on the earlier responseMsg carries
                // into this reply.
                responseMsg = new SendMessage();
                responseMsg.setChatId(chatId);
                String main_group_link = sysConfigService.getStringValue("AUTHOR_LINK", "https://t.me/example_author");
                responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.GAME_SPECIFIC_CHAT_ID_VALID, currentLocale), main_group_link));
                responseMsg.setParseMode("html");
                responseMsg.setDisableWebPagePreview(disableWebPreview);
                sender.send(responseMsg);
                return;
            }

            if(!gameService.isGameOpenToSpecificChatId(command(),chatId)){
                String name = chineseName(currentLocale);
                String main_group_link = sysConfigService.getStringValue("MAIN_GROUP_LINK", "https://t.me/example_group");
                if(StringUtils.isBlank(name)){
                    responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.COMMAND_SPECIFIC_CHAT_ID_VALID, currentLocale), main_group_link));
                }else {
                    responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.SPECIFIC_CHAT_ID_VALID, currentLocale), name , main_group_link));
                }
                responseMsg.setParseMode("html");
                responseMsg.setDisableWebPagePreview(disableWebPreview);
                sender.send(responseMsg);
                return;
            }

            //进行同步锁的获取，阻止并发
            synchronized (chatId.toString().intern()) {
                // The check has to sit inside the lock; outside it, two start commands in one chat
                // could both see no game running. The base version always returns false, so only
                // subclasses that override it restrict anything.
                if (isGameOnPlaying(chatId)) {
                    // This reply uses getLang, resolved from both user and chat id, instead of
                    // currentLocale. The two can differ for the same update.
                    responseMsg.setText(I18nUtils.getMessage(LanCode.START_GAME_RESTRICTED, getLang(update)));
                    sender.send(responseMsg);
                    return;
                }

                // 判断本次游戏需要的额外信息
                setHeaderInfo(responseMsg, currentLocale);
                // Runs after setHeaderInfo so a subclass can extend or replace the header text and
                // add a keyboard. Sending the message is left to this hook, since execute itself
                // never sends responseMsg on the success path.
                extraProcess(responseMsg, update);

                // Failing to register the chat for distributed messages is only logged, so the
                // game start that was already prepared is not aborted.
                try {
                    if (ChatUtil.isGroupChat(chatType)) {
                        DistributeMessageCommand.registerChatIdTo(chatId);
                    }
                } catch (Exception e) {
                    log.warn("error register chat id " + chatId, e);
                }
            }

        }catch (Exception e){
            log.error("unexpected error occurs: ",e);
            exceptionHandle(update);
        }
    }

    protected boolean isGameOnPlaying(Long chatId) {
        return false;
    }

    /**
     * Builds seven rows of six buttons. The bet buttons all carry the game uuid in their callback
     * data, so a press can be routed back to this round. The last row holds start, balance and
     * sign-in.
     */
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();

        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();

        rowsInline.add(createButtonRow(
                ButtonMsg.FIVE_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.TEN_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.TWENTY_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.THIRTY_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.FORTY_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.FIFTY_PERCENT.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.SIXTY_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.SEVENTY_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.EIGHTY_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.NINETY_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.NINETY_FIVE_PERCENT.generatePairWithUuid(uuid)
                , ButtonMsg.SHOW_HAND.generatePairWithUuid(ButtonMsg.SHOW_HAND.getName() + I18nUtils.getMessage(LanCode.ALL_IN, locale), uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.ONE_W.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_W.generatePairWithUuid(uuid)
                , ButtonMsg.TEN_W.generatePairWithUuid(uuid)
                , ButtonMsg.FIFTY_W.generatePairWithUuid(uuid)
                , ButtonMsg.TWO_HUNDRED_W.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_HUNDRED_W.generatePairWithUuid(uuid)
        ));

        rowsInline.add(createButtonRow(
                ButtonMsg.TWO_K_W.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_K_W.generatePairWithUuid(uuid)
                , ButtonMsg.TWO_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_E.generatePairWithUuid(uuid)
                , ButtonMsg.TWENTY_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIFTY_E.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.TWO_HUNDRED_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_HUNDRED_E.generatePairWithUuid(uuid)
                , ButtonMsg.TWO_K_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_K_E.generatePairWithUuid(uuid)
                , ButtonMsg.TWO_W_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_W_E.generatePairWithUuid(uuid)
        ));
        rowsInline.add(createButtonRow(
                ButtonMsg.TWENTY_W_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIFTY_W_E.generatePairWithUuid(uuid)
                , ButtonMsg.TWO_HUNDRED_W_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_HUNDRED_W_E.generatePairWithUuid(uuid)
                , ButtonMsg.TWO_K_W_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIVE_K_W_E.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(
                ButtonMsg.TWO_E_E.generatePairWithUuid(uuid)
                ,ButtonMsg.FIVE_E_E.generatePairWithUuid(uuid)
                , ButtonMsg.TEM_E_E.generatePairWithUuid(uuid)
                , ButtonMsg.THIRTY_E_E.generatePairWithUuid(uuid)
                , ButtonMsg.FIFTY_E_E.generatePairWithUuid(uuid)
                , ButtonMsg.NINETY_NINE_E.generatePairWithUuid(uuid)));

        rowsInline.add(createButtonRow(ButtonMsg.START_GAME.generatePair(ButtonMsg.START_GAME.getName() + I18nUtils.getMessage(LanCode.START_GAME, locale), uuid)
                ,ButtonMsg.CHECK_BALANCE.generatePairWithName(ButtonMsg.CHECK_BALANCE.getName() + I18nUtils.getMessage(LanCode.CHECK_BALANCE, locale))
                ,ButtonMsg.SIGN_MONEY.generatePairWithName(ButtonMsg.SIGN_MONEY.getName() + I18nUtils.getMessage(LanCode.SIGN_MONEY, locale))));

        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Left of each pair is the button label and right is the callback data. Callback-data rules
     * are left to the Telegram API.
     */
    protected List<InlineKeyboardButton> createButtonRow(Pair<String, String>... buttonTexts) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (Pair<String, String> pair : buttonTexts) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(pair.getLeft());
            button.setCallbackData(pair.getRight());
            rowInline.add(button);
        }
        return rowInline;
    }

    /**
     * Same layout as createButtonRow, but the right side is a URL, so these buttons open links and
     * trigger no callback.
     */
    protected List<InlineKeyboardButton> createLinkButtonRow(Pair<String, String>... buttonTexts) {
        List<InlineKeyboardButton> rowInline = new ArrayList<>();
        for (Pair<String, String> pair : buttonTexts) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(pair.getLeft());
            button.setUrl(pair.getRight());
            rowInline.add(button);
        }
        return rowInline;
    }

    protected AnswerCallbackQuery buildAnswer(String text, String callbackQueryId) {
        AnswerCallbackQuery answer = new AnswerCallbackQuery();
        answer.setCallbackQueryId(callbackQueryId);
        answer.setText(text);
        // showAlert makes the client show the text as a modal popup instead of a brief toast.
        answer.setShowAlert(true);
        return answer;
    }

    protected void sendReplyToEndGame(Long chatId,Integer messageId,  String uuid){
        // This runs on the message-sender pool, so the caller returns at once. Exceptions thrown
        // here do not reach the caller. Called inside a settlement's transaction, it waits for the
        // commit, so it reads the settled results.
        Runnable announce = () -> {
            List<YcGameExtModel> ycGameExtModels = ycGameService.listAllByUuid(uuid);
            // Only positive user ids are kept, so rows with zero or negative ids are never shown
            // as winners.
            ycGameExtModels = ycGameExtModels.stream().filter(model -> model.getUserId() > 0).collect(Collectors.toList());
            List<YcGameExtModel> winResults = ycGameExtModels.stream().filter(model -> YcResultStatus.WIN.name().equals(model.getResultStatus())&&
                    StringUtils.isNotBlank(model.getMoneyTransfer())).collect(Collectors.toList());
            // If no row is a WIN with a non-blank transfer amount, nothing is sent.
            if (winResults.size() <= 0) {
                return;
            }
            // Sorts by amount, largest first. BigInteger avoids overflow and string-order errors,
            // e.g. "900" correctly ranks below "1000". A non-numeric moneyTransfer throws inside
            // the pool task.
            winResults.sort((x, y) -> new BigInteger(y.getMoneyTransfer()).compareTo(new BigInteger(x.getMoneyTransfer())));
            GameModel gameModel = gameService.queryByUuid(uuid);
            Locale lang = gameModel.getLang();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < winResults.size(); i++) {
                YcGameExtModel bigWinner = winResults.get(i);
                Long userId = bigWinner.getUserId();
                UserModel userModel = userService.queryUser(userId);
                String title = userModel.getTitle();
                if(StringUtils.isBlank(title)){
                    AccountModel accountModel = accountService.queryAccountWithCache(userId);
                    // Users with no stored title get one derived from their account cash.
                    title = SystemTitle.getTitle(accountModel.getCash());
                }
                // Names and titles are escaped because the message uses HTML parse mode. Only
                // gameLink and the anchor markup are inserted raw.
                String firstName = TgHtmlUtil.htmlEscape(userModel.getFirstName());
                String lastName = TgHtmlUtil.htmlEscape(StringUtils.defaultString(userModel.getLastName(), ""));
                title = TgHtmlUtil.htmlEscape(title);
                String moneyTransfer = MoneyUtils.formatMoney(bigWinner.getMoneyTransfer());
                String text = String.format(I18nUtils.getMessage(LanCode.SUB_CONGRATULATIONS, lang),
                        "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, moneyTransfer);
                sb.append(text).append("\n");
            }
            String text = String.format(I18nUtils.getMessage(LanCode.GAME_CONGRATULATIONS, lang), chineseName(lang), sb);

            // Each winner announcement gets one cheer line picked at random from the 20 codes in
            // cheersLan.
            String cheerMsg = I18nUtils.getMessage(RandomJudger.randomGet(cheersLan), lang);
            SendMessage message = new SendMessage();
            message.setChatId(chatId);
            message.setText(text+"\n"+cheerMsg);
            message.setParseMode("HTML");
            message.setDisableWebPagePreview(disableWebPreview);
            message.setReplyToMessageId(messageId);
            sender.send(message);
        };
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    ThreadPoolUtils.getThreadPoolForMessageSender().execute(announce);
                }
            });
        } else {
            ThreadPoolUtils.getThreadPoolForMessageSender().execute(announce);
        }
    }

    protected void sendBounsReplyToEndGame(Long chatId,Integer messageId, Map<Long, String> bonusMap, String uuid){
        // A null or empty map sends nothing. Unlike sendReplyToEndGame, this method runs on the
        // calling thread, and it sends in map iteration order without sorting.
        if(MapUtils.isEmpty(bonusMap)){
            return;
        }
        GameModel gameModel = gameService.queryByUuid(uuid);
        Locale lang = gameModel.getLang();
        StringBuilder sb = new StringBuilder();
        Set<Long> userIds = bonusMap.keySet();
        for (Long userId : userIds) {
            UserModel userModel = userService.queryUser(userId);
            String title = userModel.getTitle();
            if(StringUtils.isBlank(title)){
                AccountModel accountModel = accountService.queryAccountWithCache(userId);
                title = SystemTitle.getTitle(accountModel.getCash());
            }
            String firstName = TgHtmlUtil.htmlEscape(userModel.getFirstName());
            String lastName = TgHtmlUtil.htmlEscape(StringUtils.defaultString(userModel.getLastName(), ""));
            title = TgHtmlUtil.htmlEscape(title);
            String bonus = MoneyUtils.formatMoney(bonusMap.get(userId));
            String text = String.format(I18nUtils.getMessage(LanCode.SUB_CONGRATULATIONS_V2, lang), "<a href=\"" + gameLink + "\">" + title + "</a>", firstName, lastName, bonus);
            sb.append(text).append("\n");
        }

        String text = String.format(I18nUtils.getMessage(LanCode.CONGRATULATIONS_V2, lang), chineseName(lang), sb);
        SendMessage message = new SendMessage();
        message.setChatId(chatId);
        message.setText(text);
        message.setParseMode("HTML");
        message.setDisableWebPagePreview(disableWebPreview);
        message.setReplyToMessageId(messageId);
        sender.send(message);
    }
}
