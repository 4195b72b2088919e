/*
 * Handles the private-chat /qk command, the reverse of the /ck flow: an amount moves from deposit
 * back into cash. extraProcess loads the account and answers a malformed or missing amount with
 * the current deposit, cash and usage. It rejects amounts larger than the deposit. Otherwise the
 * new cash and deposit are computed with MoneyUtils and written together by AccountService,
 * followed by a success or retry reply. tryMatch only routes text that begins with "/qk" and a
 * space.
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
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

/**
 * 取款
 */
@Component
public class QkCommand extends PrivateOnlyGame implements Game {

    @Autowired
    private AccountService accountService;

    /**
     * The doubled %% prints a literal percent sign after String.format fills the deposit and cash
     * placeholders.
     */
    private String message = "🔸当前存款：$%s\n🔸当前余额：$%s\n🔸取款指令：/qk 金额\n🔸取款金额： >= $100,0000\n🔸取款固定开启，每次取款手续费：0%%";
    private String notEnough = "❗️取款金额不能大于当前存款金额，当前存款：$%s";

    /**
     * The first placeholder is the withdrawn amount, the second the deposit left after it.
     */
    private String success = "🔸取款成功\n🔸此次取款：$%s\n🔸消耗手续：$0\n🔸当前存款：$%s";

    private String failed = "❗️取款失败，请重试";

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid) {
        return null;
    }

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {
        responseMsg.setText("");
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();
        AccountModel accountModel = accountService.queryAccount(userId);
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText(String.format(message, MoneyUtils.formatMoney(
                    accountModel.getDeposit()), MoneyUtils.formatMoney(accountModel.getCash())));
            sender.send(responseMsg);
            return;
        }
        // Once validated, the trimmed remainder is the single amount token.
        String takeMoney = StringUtils.trim(StringUtils.substringAfter(text, command()));


        String cash = accountModel.getCash();
        String deposit = accountModel.getDeposit();
        // The limit here is the deposit, not cash; withdrawing exactly the whole deposit passes.
        if (MoneyUtils.isSmallThan(deposit, takeMoney)) {
            responseMsg.setText(String.format(notEnough, MoneyUtils.formatMoney(deposit)));
            sender.send(responseMsg);
            return;
        }
        // Example: deposit 80000, cash 5000 and "/qk 30000" give newCash 35000 and newDeposit
        // 50000.
        String newCash = MoneyUtils.add(cash, takeMoney);
        String newDeposit = MoneyUtils.subtract(deposit, takeMoney);

        // The balances read earlier are passed with the new ones; a false result falls through to
        // the retry message.
        if(accountService.updateAccountAndDeposit(userId, newCash, cash, newDeposit, deposit)){
            responseMsg.setText(String.format(
                    success, MoneyUtils.formatMoney(takeMoney), MoneyUtils.formatMoney(newDeposit)));
            sender.send(responseMsg);
            return;
        }
        responseMsg.setText(String.format(failed, MoneyUtils.formatMoney(newDeposit)));
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        // Same single-token rule as /ck: "/qk 30000" passes, while a blank, non-numeric,
        // multi-token or below-10000 amount fails and triggers the status reply.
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
        return "/qk";
    }

    @Override
    public String cmdDesc() {
        return "取款";
    }

    @Override
    public boolean tryMatch(String command) {
        // The trailing space means a bare "/qk" is not matched.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
