/*
 * Handles /qk withdrawals, moving an amount from the user's deposit into their cash. extraProcess
 * reads the account and the user's language first. Text that is not one numeric token of at least
 * 10000 is answered with the deposit and cash balances. A valid amount is checked against the
 * deposit, and new cash and deposit strings are computed. Those are passed with the old values to
 * AccountService.updateAccountAndDeposit, whose boolean result picks the success or failure
 * message.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

/**
 * 取款
 */

@Component
public class QkCommand extends PrivateOnlyGame implements Game {

    @Autowired
    private AccountService accountService;

    /**
     * Overridden to return null, so no common inline keyboard is supplied for these replies.
     */
    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        return null;
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();

        // Replies use the user's language, falling back to LocaleUtil's default.
        Locale userLan = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());

        AccountModel accountModel = accountService.queryAccount(userId);

        String text = update.getMessage().getText();

        // A missing or malformed amount, for example "/qk abc" or "/qk 100", ends here with the
        // balance summary.
        if (!validateFormat(text)) {

            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.QK_MESSAGE, userLan),
                    MoneyUtils.formatMoney(accountModel.getDeposit()),
                    MoneyUtils.formatMoney(accountModel.getCash())));

            sender.send(responseMsg);

            return;
        }

        // validateFormat guarantees the remainder is exactly one numeric token, so trimming gives
        // the amount. For example, "/qk 30000" gives "30000".
        String takeMoney = StringUtils.trim(StringUtils.substringAfter(text, command()));

        String cash = accountModel.getCash();//现金
        String deposit = accountModel.getDeposit();//存款

        // Refuses when MoneyUtils.isSmallThan reports the deposit below the amount, and replies
        // with the current deposit.
        if (MoneyUtils.isSmallThan(deposit, takeMoney)) {

            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.QK_NOT_ENOUGH, userLan),
                    MoneyUtils.formatMoney(deposit)));

            sender.send(responseMsg);

            return;
        }

        // Balances move in the opposite direction to a deposit. For example, cash 1000 and deposit
        // 50000 with 30000 taken give cash 31000 and deposit 20000.
        String newCash = MoneyUtils.add(cash, takeMoney);
        String newDeposit = MoneyUtils.subtract(deposit, takeMoney);

        // New and old values are passed together; a false return leads to the failure message with
        // no retry.
        if (accountService.updateAccountAndDeposit(userId,
                newCash,
                cash,
                newDeposit,
                deposit)) {

            // The success message shows both the amount withdrawn and the remaining deposit.
            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.QK_SUCCESS, userLan),
                    MoneyUtils.formatMoney(takeMoney),
                    MoneyUtils.formatMoney(newDeposit)));
            sender.send(responseMsg);

            return;
        }

        // Reached only when the update returned false; the template receives the computed new
        // deposit.
        responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.QK_FAILED, userLan),
                MoneyUtils.formatMoney(newDeposit)));

        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {

        // Text after the first "/qk", trimmed. Null text or nothing after the command is blank and
        // invalid.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        // Any whitespace run separates tokens, so "/qk 1 2" yields two tokens and fails.
        String[] split = trimd.split("\\s+");

        if (split.length != 1) {

            return false;
        }

        String money = split[0];
        // The token must satisfy both MoneyUtils.isNumber and commons-lang NumberUtils.isNumber.
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }

        // Amounts under the 10000 minimum, such as 5000, are treated as invalid format.
        if (MoneyUtils.isSmallThan(money, "10000")) {
            return false;
        }

        return true;
    }

    @Override
    public String command() {
        return "/qk";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.QK_NAME, locale);
    }

    @Override
    public boolean tryMatch(String command) {
        // Needs non-empty text under 500 characters beginning with "/qk" and a space.
        if (StringUtils.isNotEmpty(command)
                && command.length() < 500
                && StringUtils.startsWith(command, command() + " ")) {

            return true;
        }

        return false;
    }
}
