/*
 * Handles the /sqhb command in groups: it checks the command text, the sender's balance and recent
 * pack count, then debits the balance and records a red pack in one transactional call. After that
 * it splits the amount into shares, caches them under a fresh uuid and posts a message with a grab
 * button carrying that uuid. The posted message's chat and message ids are then stored on the
 * pack. getErrorMessage, getMode and splitRedPackages are protected hooks that set the error text,
 * the mode and the way the amount is split.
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

@Component
public class SqHbCommand extends GroupPlayOnlyGame implements Game {

    private static final Logger log = LoggerFactory.getLogger(SqHbCommand.class);

    @Autowired
    protected AccountService accountService;

    @Autowired
    protected RedPackService redPackService;

    @Autowired
    protected RedPackCache redPackCache;

    @Autowired
    protected TransactionService transactionService;

    /**
     * Reply text used when validateFormat rejects the command.
     */
    protected String getErrorMessage(Locale locale) {
        return I18nUtils.getMessage(LanCode.MONEY_SQ_RED_PACKET_ERROR_VALIDATE_TEMPLATE, locale);
    }

    protected RedPackMode getMode() {
        return RedPackMode.RANDOM;
    }

    /**
     * Expects split[0] as a whole amount and split[1] as the share count, both already checked by
     * validateFormat, and hands them to MoneyUtils.randomPartition.
     */
    protected List<BigInteger> splitRedPackages(String[] split) {
        return MoneyUtils.randomPartition(new BigInteger(split[0]), Integer.parseInt(split[1]));
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        // When the app is switched off, the command is ignored without any reply.
        if (!gameService.isAppOn()) {
            return;
        }

        User from = update.getMessage().getFrom();
        Integer messageId = update.getMessage().getMessageId();
        Long groupId = update.getMessage().getChatId();
        Long userId = from.getId();
        Locale locale = sysConfigService.getLang(userId, groupId);

        responseMsg.setParseMode("HTML");
        responseMsg.setDisableWebPagePreview(disableWebPreview);

        AccountModel accountModel = accountService.queryAccount(userId);
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setReplyToMessageId(messageId);
            responseMsg.setText(getErrorMessage(locale));
            sender.send(responseMsg);
            return;
        }

        // The same parse as in validateFormat, so split holds exactly two tokens: the amount, then
        // the count.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");

        //验证余额是否足够
        String money = split[0];
        String num = split[1];
        String cash = accountModel.getCash();
        // The balance is checked against the full amount, so "/sqhb 20000 5" needs at least 20000
        // cash.
        if (MoneyUtils.isSmallThan(cash, money)) {
            responseMsg.setReplyToMessageId(messageId);
            responseMsg.setText(I18nUtils.getMessage(LanCode.MONEY_NOT_ENOUGH, locale));
            sender.send(responseMsg);
            return;
        }

        //判断时间频率
        int count = redPackService.queryRedPackCount(userId, System.currentTimeMillis() - 5 * 60000L);
        log.info("user id = {} send {} packs in last ten minutes", userId, count);
        if (count >= 10) {
            responseMsg.setReplyToMessageId(messageId);
            responseMsg.setText(LanCode.MONEY_SEND_FAIL_IN_TEN_MINS.stringify(locale));
            sender.send(responseMsg);
            return;
        }

        String uuidStr = UuidUtils.generateUUID();
        //原子扣除余额并生成pack
        String newCash = MoneyUtils.subtract(cash, money);
        // A flag is used because the lambda cannot assign a local variable. It tells the code
        // after the transactional call whether the debit and pack creation went through.
        AtomicBoolean packCreated = new AtomicBoolean(false);
        transactionService.transactionalCall( () -> {
            boolean success = accountService.updateAccount(userId, newCash, cash);
            if (!success) {
                responseMsg.setReplyToMessageId(messageId);
                responseMsg.setText(I18nUtils.getMessage(LanCode.MONEY_SEND_FAIL, locale));
                sender.send(responseMsg);
                return;
            }

            redPackService.createPack(userId, money, Integer.parseInt(num), uuidStr, getMode(), locale);
            packCreated.set(true);
        });
        if (!packCreated.get()) {
            return;
        }

        //根据模式分成对应数量的红包
        List<BigInteger> splitRedPackages = splitRedPackages(split);
        if (CollectionUtils.isEmpty(splitRedPackages)) {
            log.error("red pack is less than 0");
            return;
        }

        redPackCache.generateRedPack(uuidStr, splitRedPackages);

        //进行响应消息构建
        String firstName = StringUtils.defaultString(from.getFirstName(), "");
        String lastName = StringUtils.defaultString(from.getLastName(), "");

        // Names are escaped because the reply is sent in HTML parse mode.
        firstName = TgHtmlUtil.htmlEscape(firstName);
        lastName = TgHtmlUtil.htmlEscape(lastName);

        // Amount and count are each passed twice, and an empty string fills one slot, to match the
        // template's placeholders.
        String redPackMsg = String.format(I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_TEMPLATE, locale), firstName, lastName, getMode().getI18Name(locale),
                MoneyUtils.formatMoney(money), MoneyUtils.formatMoney(money), num, num, "",
                getAdvertiseLink(locale));
        responseMsg.setText(redPackMsg);

        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // The button carries uuidStr, the key under which the shares were cached, so a grab
        // callback can find this pack.
        rowsInline.add(createButtonRow(ButtonMsg.RED_PACK.generatePair(ButtonMsg.RED_PACK.getName() + " " + I18nUtils.getMessage(LanCode.MONEY_RED_PACKET_GRAB, locale), uuidStr)));

        inlineKeyboardMarkup.setKeyboard(rowsInline);

        responseMsg.setReplyMarkup(inlineKeyboardMarkup);
        Message send = RetryUtil.executeWithDefaultRetry(() -> (Message)sender.send(responseMsg));

        Long chatId = send.getChatId();
        Integer redPackMessageId = send.getMessageId();
        // The pack is linked to its posted message; a failed update is only logged, and the
        // message stays posted.
        if (!redPackService.updateRedPackMessageId(uuidStr, chatId, redPackMessageId)) {
            log.error("error update red pack {} chatId and messageId", uuidStr);
        }
    }

    /**
     * Accepts text whose part after the command has exactly two tokens, both numeric, with a count
     * of 1 to 100 and an amount of at least 10000. For example, "20000 5" passes, while "9999 5",
     * "20000 0" and "20000" fail.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        String[] split = trimd.split("\\s+");
        if (split.length != 2) {
            return false;
        }

        String money = split[0];
        String num = split[1];

        //验证格式
        if (!MoneyUtils.isNumber(num) || !NumberUtils.isNumber(num)) {
            return false;
        }

        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }

        //验证数字范围
        int i = Integer.parseInt(num);
        // The count must be between 1 and 100 inclusive.
        if (i < 1 || i > 100) {
            return false;
        }

        // Any amount below 10000 is rejected.
        if (MoneyUtils.isSmallThan(money, "10000")) {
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
        return I18nUtils.getMessage(LanCode.MONEY_LUCKY_RED_PACKET, locale);
    }

    @Override
    public boolean tryMatch(String command) {
        // Only non-empty text shorter than 500 characters that starts with "/sqhb" and a space
        // matches.
        if (StringUtils.isNotEmpty(command) && command.length() < 500) {
            if (StringUtils.startsWith(command, command() + " ")) {
                return true;
            }
        }
        return false;
    }
}
