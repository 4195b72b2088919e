/*
 * Handles the "/sqhb" command, which posts a random-split ("lucky") red packet in a group. It
 * validates the amount and count, then checks the sender's balance and debits it while recording
 * the pack in one transactional call. Next it splits the amount into pieces and stores them in
 * RedPackCache under a fresh uuid. Finally it sends the announcement with a grab button carrying
 * that uuid and saves the sent message's chat and message id against the pack. Protected hooks
 * supply the error text, the mode and the split, and subclasses can override them.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.cache.RedPackCache;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.enums.RedPackMode;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.RetryUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;
import com.brabevia.game_bot.utils.UuidUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

/**
 * @Description 手气红包
 */
@Component
public class SqHbCommand extends GroupPlayOnlyGame implements Game {

    private static final Logger log = LoggerFactory.getLogger(SqHbCommand.class);

    @Autowired
    protected AccountService accountService;

    @Autowired
    protected RedPackService redPackService;

    /**
     * Holds the split amounts of each pack, keyed by the pack uuid passed to generateRedPack.
     */
    @Autowired
    protected RedPackCache redPackCache;

    @Autowired
    protected TransactionService transactionService;

    /**
     * Overridable hook that supplies the reply used when the command text fails validateFormat.
     */
    protected String getErrorMessage(Locale locale) {
        return I18nUtils.getMessage(LanCode.MONEY_SQ_RED_PACKET_ERROR_VALIDATE_TEMPLATE, locale);
    }

    /**
     * Overridable hook that sets the mode stored with the pack and shown in the announcement; here
     * it is RANDOM.
     */
    protected RedPackMode getMode (){
        return RedPackMode.RANDOM;
    }

    /**
     * split[0] is the total and split[1] the count. For example, "20000 5" becomes
     * randomPartition(20000, 5). Because split[0] is parsed as a BigInteger, a decimal total would
     * throw here.
     */
    protected List<BigInteger> splitRedPackages(String[] split)  {
        return MoneyUtils.randomPartition(new BigInteger(split[0]), Integer.parseInt(split[1]));
    }


    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        // When the app is switched off, the command ends silently, before any reply or balance
        // change.
        if ( !this.gameService.isAppOn() ){
            return;
        }

        User from = update.getMessage().getFrom();
        Integer messageId = update.getMessage().getMessageId();
        Long groupId = update.getMessage().getChatId();
        Long userId = from.getId();

        Locale locale = sysConfigService.getLang(userId, groupId);

        responseMsg.setParseMode("HTML");
        responseMsg.setDisableWebPagePreview(disableWebPreview);

        // The account is read once, and its cash serves both for the balance check and as the old
        // value handed to updateAccount.
        AccountModel accountModel = accountService.queryAccount(userId);

        // 检查格式
        String text = update.getMessage().getText();
        if (!this.validateFormat(text)) {
            responseMsg.setReplyToMessageId(messageId);
            responseMsg.setText(getErrorMessage(locale));
            sender.send(responseMsg);
            return;
        }

        // 真正的红包参数,去除开头的 command
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        // After validateFormat has passed there are exactly two whitespace-separated tokens:
        // amount, then count.
        String[] split = trimd.split("\\s+");
        String money = split[0];
        String num = split[1];
        String cash = accountModel.getCash();

        // 余额不足
        if (MoneyUtils.isSmallThan(cash, money)) {
            responseMsg.setReplyToMessageId(messageId);
            responseMsg.setText(I18nUtils.getMessage(LanCode.MONEY_NOT_ENOUGH, locale));
            sender.send(responseMsg);
            return;
        }

        // The uuid ties together the database pack, the cache entry and the grab button's callback
        // data.
        String uuidStr = UuidUtils.generateUUID();
        String newCash = MoneyUtils.subtract(cash, money);
        // A local variable can't be assigned inside the lambda, so this flag tells the code after
        // the transactional call whether both the debit and the pack creation ran.
        AtomicBoolean created = new AtomicBoolean(false);
        transactionService.transactionalCall(()->{
            // Both the new and the previously read balance are passed. On false, the failure reply
            // is sent and the lambda returns before the pack is created, so created stays false.
            boolean success = accountService.updateAccount(userId, newCash, cash);
            if (!success) {
                responseMsg.setReplyToMessageId(messageId);
                responseMsg.setText(I18nUtils.getMessage(LanCode.MONEY_SEND_FAIL, locale));
                sender.send(responseMsg);
                return;
            }
            // The pack is created only after the debit has succeeded, inside the same
            // transactional call.
            redPackService.createPack(userId,money,Integer.parseInt(num),uuidStr,this.getMode(),locale);
            created.set(true);
        });
        // 扣款失败时不发红包
        if (!created.get()) {
            return;
        }

        // 将红包放入红包池
        List<BigInteger> splitRedPackages = this.splitRedPackages(split);
        // If the split yields nothing, the code logs an error and stops, with no cache entry and
        // no announcement.
        if (CollectionUtils.isEmpty(splitRedPackages)) {
            log.error("red pack is less than 0");
            return;
        }
        // The pieces are cached before the announcement is sent, so they are already present when
        // the grab button appears.
        this.redPackCache.generateRedPack(uuidStr, splitRedPackages);

        // Missing names become empty strings and are HTML-escaped, because the reply uses HTML
        // parse mode.
        String firstName = StringUtils.defaultString(from.getFirstName(), "");
        String lastName = StringUtils.defaultString(from.getLastName(), "");
        firstName = TgHtmlUtil.htmlEscape(firstName);
        lastName = TgHtmlUtil.htmlEscape(lastName);
        // Template arguments, in order: first name, last name, mode name, the formatted amount
        // twice, the count twice, an empty string and the ad link.
        String redPackMsg = String.format(
                I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_TEMPLATE,locale),
                firstName, lastName,
                this.getMode().getI18Name(locale),
                MoneyUtils.formatMoney(money),
                MoneyUtils.formatMoney(money),
                num, num, "",
                getAdvertiseLink(locale)
        );
        responseMsg.setText(redPackMsg);
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // A single row holding one grab button, whose callback data carries the pack uuid.
        rowsInline.add(createButtonRow(
                ButtonMsg.RED_PACK.generatePair(ButtonMsg.RED_PACK.getName()+" "+ I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_GRAB,locale), uuidStr)
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        responseMsg.setReplyMarkup(inlineKeyboardMarkup);
        // The send is retried with the default policy, and the returned Message supplies the real
        // chat id and message id of the announcement.
        Message send = RetryUtil.executeWithDefaultRetry(() -> this.sender.send(responseMsg));
        Long chatId = send.getChatId();
        Integer redPackMessageId = send.getMessageId();
        // These ids link the pack to its announcement. A failed update is only logged, and the
        // pack and cache entry remain.
        if (!this.redPackService.updateRedPackMessageId(uuidStr, chatId, redPackMessageId)) {
            log.error("error update red pack {} chatId and messageId", uuidStr);
        }
    }



    /**
     * @Description 检查指令是否格式正确
     **/
    private boolean validateFormat(String text) {
        // Example: "/sqhb 20000 5" gives "20000 5", which splits into two tokens and passes.
        // "/sqhb 500 3" fails the minimum check, and "/sqhb 20000" fails the token count.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, this.command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 2) {
            return false;
        }
        String money = split[0];
        String num = split[1];
        // Each token must satisfy both the project's MoneyUtils.isNumber and commons-lang
        // NumberUtils.isNumber.
        if (!MoneyUtils.isNumber(num) || !NumberUtils.isNumber(num)) {
            return false;
        }
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }
        int i = Integer.parseInt(num);
        // The count must lie between 1 and 100, inclusive.
        if (i < 1 || i > 100) {
            return false;
        }
        // Amounts below 10000 are rejected, while exactly 10000 passes.
        if (MoneyUtils.isSmallThan(money,"10000")) {
            return false;
        }
        return true;
    }


    @Override
    public String command() {
        return "/sqhb";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.MONEY_LUCKY_RED_PACKET,locale);
    }

    /**
     * The command matches only when followed by a space and shorter than 500 characters, so a bare
     * "/sqhb" is not handled by this class.
     */
    @Override
    public boolean tryMatch(String command) {
        if (StringUtils.isNotEmpty(command)
                && command.length() < 500
                && StringUtils.startsWith(command, this.command() + " ")) {
            return true;
        }
        return false;
    }

}
