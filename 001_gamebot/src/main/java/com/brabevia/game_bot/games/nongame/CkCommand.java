/*
 * Handles /ck deposits, moving an amount from the user's cash into their deposit. extraProcess
 * loads the account and the user's language first. If the text after the command is not one
 * numeric token of at least 10000, the user gets their current deposit and cash instead of an
 * error. Otherwise it checks that cash covers the amount and computes both new balances as money
 * strings. It then passes new and old values to AccountService, and the reply reports success or
 * failure.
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

/**
 * 存款
 */

@Component
public class CkCommand extends PrivateOnlyGame implements Game {

    @Autowired
    private AccountService accountService;

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();

        // The user's own language is used, falling back to LocaleUtil's default, since replies
        // here are per user.
        Locale userLan = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());

        AccountModel accountModel = accountService.queryAccount(userId);

        String text = update.getMessage().getText();

        // An invalid amount, such as "/ck 500" or "/ck 1 2", is answered with the balance summary
        // and ends the command.
        if (!validateFormat(text)) {
            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.CK_MESSAGE, userLan),
                    MoneyUtils.formatMoney(accountModel.getDeposit()),
                    MoneyUtils.formatMoney(accountModel.getCash())));

            sender.send(responseMsg);

            return;
        }

        // validateFormat has already confirmed the remainder is one numeric token, so trimming it
        // yields the amount. For example, "/ck  20000 " gives "20000".
        String saveMoney = StringUtils.trim(StringUtils.substringAfter(text, command()));

        String cash = accountModel.getCash();//现金
        String deposit = accountModel.getDeposit();//存款

        // Stops with the current cash shown when MoneyUtils.isSmallThan reports the cash below the
        // requested amount.
        if (MoneyUtils.isSmallThan(cash, saveMoney)) {
            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.CK_NOT_ENOUGH, userLan),
                    MoneyUtils.formatMoney(cash)));

            sender.send(responseMsg);

            return;
        }

        // Both balances derive from the values read at the start. For example, cash 50000 and
        // deposit 0 with 20000 saved give cash 30000 and deposit 20000.
        String newCash = MoneyUtils.subtract(cash, saveMoney);
        String newDeposit = MoneyUtils.add(deposit, saveMoney);

        // The old cash and deposit are passed along with the new ones. A false result falls
        // through to the failure reply; nothing is retried.
        if (accountService.updateAccountAndDeposit(userId, newCash, cash, newDeposit, deposit)) {

            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.CK_SUCCESS, userLan),
                    MoneyUtils.formatMoney(newDeposit)));
            sender.send(responseMsg);

            return;
        }

        // On a false update result, the failure template is filled with the computed new deposit.
        responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.CK_FAILED, userLan),
                MoneyUtils.formatMoney(newDeposit)));

        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {

        // Takes everything after the first "/ck" and trims it. Null text or an empty remainder is
        // blank, which makes the format invalid.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        // Splitting on runs of whitespace means "/ck 100 200" gives two tokens and is rejected.
        String[] split = trimd.split("\\s+");

        if (split.length != 1) {

            return false;
        }

        String money = split[0];
        // The token must pass both the project's MoneyUtils.isNumber and commons-lang
        // NumberUtils.isNumber.
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }

        // Amounts below the 10000 minimum, such as 9999, make the format invalid.
        if (MoneyUtils.isSmallThan(money, "10000")) {
            return false;
        }

        return true;
    }

    @Override
    public String command() {
        return "/ck";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.CK_NAME, locale);
    }

    @Override
    public boolean tryMatch(String command) {
        // Requires non-empty text under 500 characters that starts with "/ck" plus a space. "/ckx
        // 1" and a bare "/ck" do not match.
        if (StringUtils.isNotEmpty(command)
                && command.length() < 500
                && StringUtils.startsWith(command, command() + " ")) {

            return true;
        }

        return false;
    }
}
