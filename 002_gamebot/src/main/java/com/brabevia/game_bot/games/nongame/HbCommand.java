/*
 * Handles the group-only /hb command, where a user pays an amount out of cash to create a red pack
 * split into a number of shares. extraProcess validates "/hb amount count" and checks the balance.
 * Inside a transactional call it then debits cash and records the pack under a fresh UUID. Only
 * when that succeeds does it randomly partition the amount, cache the shares under the same UUID,
 * and post an HTML announcement with a button built from that UUID. The chat id and message id of
 * the posted announcement are then stored back on the pack.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.cache.RedPackCache;
import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.RedPackService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.utils.MoneyUtils;
import com.brabevia.game_bot.utils.UuidUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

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
public class HbCommand extends GroupPlayOnlyGame implements Game {

    private static final Logger log = LoggerFactory.getLogger(HbCommand.class);

    @Autowired
    private AccountService accountService;

    @Autowired
    private RedPackService redPackService;

    @Autowired
    private RedPackCache redPackCache;

    @Autowired
    private TransactionService transactionService;

    /**
     * Usage text, sent as a reply for any input that validateFormat rejects.
     */
    private String message = "格式错误\n /hb 金额 个数\n金额不能小于1W\n个数范围[1, 100]\n例如： /hb 10000 3";

    private String notEnoughMoney = "余额不足！";
    private String failedRedPack = "红包发放失败！";

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {

    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Integer messageId = update.getMessage().getMessageId();
        Long userId = from.getId();
        // Because the parse mode is HTML, user names go through escapeHtml before they are put in
        // the announcement.
        responseMsg.setParseMode("HTML");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        AccountModel accountModel = accountService.queryAccount(userId);
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            // Error replies are sent as replies to the user's own command message.
            responseMsg.setReplyToMessageId(messageId);
            responseMsg.setText(message);
            sender.send(responseMsg);
            return;
        }
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String money = split[0];
        String num = split[1];

        String cash = accountModel.getCash();
        // Stops when cash is below the pack amount; the cash read here is also passed as the old
        // value to updateAccount below.
        if (MoneyUtils.isSmallThan(cash, money)) {
            responseMsg.setReplyToMessageId(messageId);
            responseMsg.setText(notEnoughMoney);
            sender.send(responseMsg);
            return;
        }
        /**
         * 生成红包
         */
        String uuidStr = UuidUtils.generateUUID();
        String newCash = MoneyUtils.subtract(cash, money);
        // A one-element array serves as a mutable flag because the lambda can only capture
        // effectively final locals; it stays false unless both the debit and the pack creation
        // run.
        final boolean[] paid = {false};
        transactionService.transactionalCall(() -> {
            boolean success = accountService.updateAccount(userId, newCash, cash);
            // On a false result the failure reply is sent and the lambda returns before the pack
            // is created, so paid stays false.
            if (!success) {
                responseMsg.setReplyToMessageId(messageId);
                responseMsg.setText(failedRedPack);
                sender.send(responseMsg);
                return;
            }
            redPackService.createPack(userId, money, Integer.parseInt(num), uuidStr);
            paid[0] = true;

        });
        // Without a recorded debit and pack, nothing is split, cached or announced.
        if (!paid[0]) {
            return;
        }
        // MoneyUtils.randomPartition splits the amount into num shares, for example 10000 into 3.
        // The list is cached under the same UUID the button carries.
        List<BigInteger> splitRedPackages = MoneyUtils.randomPartition(new BigInteger(split[0]), Integer.parseInt(split[1]));
        redPackCache.generateRedPack(uuidStr, splitRedPackages);

        String firstName = StringUtils.defaultString(from.getFirstName(), "");
        String lastName = StringUtils.defaultString(from.getLastName(), "");

        String messageFormat = "%s %s\n" +
                "发了个 #红包\n" +
                "红包金额：$%s\n" +
                "剩余金额：$%s\n" +
                "红包个数：%s\n" +
                "红包剩余个数：%s\n" +
                "%s\n" +
                "[推送] %s";
        // Nothing has been taken yet, so the amount fills both the total and remaining slots and
        // num fills both count slots; the empty string fills the blank line before the advertise
        // link.
        String redPackMsg = String.format(messageFormat,
                escapeHtml(firstName), escapeHtml(lastName), MoneyUtils.formatMoney(money), MoneyUtils.formatMoney(money),
                num, num, "", getAdvertiseLink());

        responseMsg.setText(redPackMsg);
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // The button pair is generated from the pack UUID, which ties the button to the cached
        // shares and the stored pack.
        rowsInline.add(createButtonRow(ButtonMsg.RED_PACK.generatePair(uuidStr)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        responseMsg.setReplyMarkup(inlineKeyboardMarkup);
        // The returned Message supplies the chat id and message id recorded on the pack. If that
        // update fails, the failure is only logged and the announcement stays posted.
        Message send = sender.send(responseMsg);
        Long chatId = send.getChatId();
        Integer redPackMessageId = send.getMessageId();
        if (!redPackService.updateRedPackMessageId(uuidStr, chatId, redPackMessageId)) {
            log.error("error update red pack {} chatId and messageId", uuidStr);
        }
    }

    /**
     * Replaces &, <, > and the double quote with entities so names render as literal text under
     * HTML parse mode.
     */
    private static String escapeHtml(String value) {
        return StringUtils.replaceEach(value,
                new String[]{"&", "<", ">", "\""},
                new String[]{"&amp;", "&lt;", "&gt;", "&quot;"});
    }

    private boolean validateFormat(String text) {
        // Needs exactly two tokens: an amount not below 10000, then a count from 1 to 100. For
        // example, "/hb 10000 3" passes, while "/hb 10000 0" and "/hb 9000 3" fail.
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
        if ((MoneyUtils.isNumber(num) && NumberUtils.isNumber(num))) {
            if ((MoneyUtils.isNumber(money) && NumberUtils.isNumber(money))) {
                int i = Integer.parseInt(num);
                if (i < 1 || i > 100) {
                    return false;
                }
                if (MoneyUtils.isSmallThan(money, "10000")) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String command() {
        return "/hb";
    }

    @Override
    public String cmdDesc() {
        return "红包";
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow the command, so a bare "/hb" does not match, and text of 100
        // characters or more is ignored.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
