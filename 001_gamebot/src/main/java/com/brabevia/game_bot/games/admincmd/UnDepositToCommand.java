/*
 * Admin command that deducts points from a user's bank deposit. It takes the form "/undeposit2
 * <user id> <amount>". After the format check and the user lookup, the new deposit is computed
 * with a floor of zero. The conditional update and the transfer record then run together in one
 * transaction. The reply shows the resulting deposit, and any failure after the lookup is answered
 * with one generic failure message.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Slf4j
@Component
public class UnDepositToCommand extends AdminBaseCommand{
    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        // The sender is the admin and is recorded as the source of the transfer; the target comes
        // from the id in the text.
        User user = message.getFrom();

        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n" +
                    "请回复需要扣分对象的消息，然后输入扣分指令：\n" +
                    "/undeposit2 用户id 扣分数额");
            sender.send(responseMsg);
            return;
        }

        Pair<Long, String> pair = parseCmd(text);
        Long userId = pair.getLeft();
        String unrechargeMoney = pair.getRight();

        // The id is not checked against an admin list here, unlike in UnForbidCommand.
        UserModel userModel = userService.queryUser(userId);
        if (userModel == null) {
            responseMsg.setText("用户不存在");
            sender.send(responseMsg);
            return;
        }

        String newDeposit;

        try {

            String oldDeposit = userModel.getAccount().getDeposit();

            // If the request is larger than the deposit, the deposit drops to zero instead of
            // going negative. A deposit of 50 with a request of 80 gives "0", and with a request
            // of 30 gives "20".
            if (MoneyUtils.isBigThan(unrechargeMoney, oldDeposit)) {
                newDeposit = "0";
            } else {
                newDeposit = MoneyUtils.subtract(oldDeposit, unrechargeMoney);
            }
            // Compare-and-set against the deposit read above; a concurrent change fails the update
            // and the whole deduction.
            // The deposit update and the transfer record share one transaction, so a failed record
            // rolls the deduction back before it is reported as failed.
            transactionService.transactionalCall(() -> {
                if (!accountService.updateAccountDeposit(userModel.getUserId(), newDeposit, oldDeposit)) {
                    throw new RuntimeException("扣分失败");
                }

                // Logs the amount actually removed, which is the capped amount when the deposit was
                // smaller than the request.
                String takenMoney = MoneyUtils.subtract(oldDeposit, newDeposit);
                // The command name is passed with the record; the amount argument is given twice.
                accountService.createTransferMoneyItem(user.getId(),
                        userModel.getUserId(),
                        takenMoney,
                        takenMoney,
                        command());
            });
        } catch (Exception e) {
            // userModel is known to be non-null here because a missing user returned earlier.
            log.error("{} 给 {} 扣分失败: {}", user.getId(), userModel.getUserId(), Throwables.getStackTraceAsString(e));
            responseMsg.setText("扣分失败");
            sender.send(responseMsg);
            return;
        }

        // This is reached only when the transaction did not throw, so newDeposit is the value that
        // was written.
        responseMsg.setText(String.format("扣分成功，当前用户银行存款：%s",
                MoneyUtils.formatMoney(newDeposit)));
        sender.send(responseMsg);
    }

    /**
     * Accepts exactly two tokens: a numeric id, and an amount that passes both the MoneyUtils and
     * the NumberUtils number checks and is above zero.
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
        String chatId = split[0];
        String money = split[1];

        if (!NumberUtils.isNumber(chatId)) {
            return false;
        }

        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }

        // A zero or negative amount is rejected, so "/undeposit2 7 0" gets the format reply.
        if (MoneyUtils.isLessAndEqThanZero(money)) {
            return false;
        }

        return true;
    }

    /**
     * The amount stays a string because all arithmetic on money goes through MoneyUtils on
     * strings.
     */
    private Pair<Long, String> parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        String money = split[1];

        return Pair.of(Long.parseLong(chatId), money);
    }


    @Override
    public String command() {
        return "/undeposit2";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "银行扣分";
    }
}
