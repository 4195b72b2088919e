/*
 * Handles the private-chat /ck command, which moves an amount from a user's cash balance into
 * their deposit. extraProcess loads the account and checks the text with validateFormat. A bad or
 * missing amount gets a reply showing the current deposit, cash and usage. An amount above cash
 * gets a balance reply. Otherwise the new cash and deposit are computed as strings through
 * MoneyUtils and written together by AccountService, and the reply reports success or asks the
 * user to retry.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.utils.MoneyUtils;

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

    /**
     * Status reply for invalid input: the first placeholder is the formatted deposit, the second
     * the formatted cash.
     */
    private String message = "🔹当前存款：$%s\n🔹当前余额：$%s\n🔹存款指令：/ck 金额\n🔹存款要求： >= $100,0000";
    private String notEnough = "❗️存款金额不能大于当前余额，当前余额：$%s";

    private String success = "🔹存款成功\n🔹当前存款：$%s\n🔹当前利息：0";

    private String failed = "❗️存款失败，请重试";

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {
        responseMsg.setText("");
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();
        // The account is loaded before validation because even the invalid-input reply shows its
        // balances.
        AccountModel accountModel = accountService.queryAccount(userId);
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText(String.format(message, MoneyUtils.formatMoney(
                    accountModel.getDeposit()), MoneyUtils.formatMoney(accountModel.getCash())));
            sender.send(responseMsg);
            return;
        }
        // Once validateFormat has passed, the trimmed remainder is exactly one token, so this
        // equals the amount it checked.
        String saveMoney = StringUtils.trim(StringUtils.substringAfter(text, command()));

        String cash = accountModel.getCash();
        String deposit = accountModel.getDeposit();
        // Rejects only when cash is below the requested amount; an equal amount passes, so the
        // whole cash balance can be saved.
        if (MoneyUtils.isSmallThan(cash, saveMoney)) {
            responseMsg.setText(String.format(notEnough, MoneyUtils.formatMoney(cash)));
            sender.send(responseMsg);
            return;
        }
        // Example: cash 50000 and "/ck 20000" give newCash 30000 and a deposit 20000 higher than
        // before.
        String newCash = MoneyUtils.subtract(cash, saveMoney);
        String newDeposit = MoneyUtils.add(deposit, saveMoney);

        // Both new values and the balances read earlier are passed; a false result skips the
        // success reply and sends the retry message below.
        if(accountService.updateAccountAndDeposit(userId, newCash, cash, newDeposit, deposit)){
            responseMsg.setText(String.format(success, MoneyUtils.formatMoney(newDeposit)));
            sender.send(responseMsg);
            return;
        }
        responseMsg.setText(String.format(failed, MoneyUtils.formatMoney(newDeposit)));
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        // Takes the text after the first "/ck". For example, "/ck 20000" passes, while "/ck 5000"
        // fails for being below 10000 and "/ck 1 2" fails for having two tokens.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String money = split[0];
        if ((MoneyUtils.isNumber(money) && NumberUtils.isNumber(money))) {
            if(MoneyUtils.isSmallThan(money, "10000")) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String command() {
        return "/ck";
    }

    @Override
    public String cmdDesc() {
        return "存款";
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow the command, so a bare "/ck" does not match, and text of 100
        // characters or more is ignored.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
