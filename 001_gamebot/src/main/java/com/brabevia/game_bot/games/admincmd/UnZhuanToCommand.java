/*
 * Handles the admin command that deducts points from a user's cash balance. The flow is: validate
 * the two tokens, parse them into a user id and an amount, load the user, and compute a new
 * balance that cannot go below zero. The balance update and a transfer record are then written
 * inside one transaction. Each rejection sends a usage hint or a failure reply and returns early,
 * so the success reply is reached only after the transaction completes.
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

@Component
@Slf4j
public class UnZhuanToCommand extends AdminBaseCommand {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        // The sender of the command is recorded as the source side of the transfer item.
        User user = message.getFrom();
        String text = update.getMessage().getText();

        // 校验格式
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n" +
                    "请回复需要扣分对象的消息，然后输入扣分指令：\n" +
                    "/unrecharge2 用户id 扣分数额");
            sender.send(responseMsg);
            return;
        }

        // 解析指令
        Pair<Long, String> pair = parseCmd(text);
        Long userId = pair.getLeft();
        String unrechargeMoney = pair.getRight();
        // 查询账号信息
        UserModel userModel = userService.queryUser(userId);
        // An unknown user id gets the same usage text as a bad format.
        if (userModel == null) {
            responseMsg.setText("格式错误\n" +
                    "请回复需要扣分对象的消息，然后输入扣分指令：\n" +
                    "/unrecharge2 用户id 扣分数额");
            sender.send(responseMsg);
            return;
        }

        // Declared outside the try so the success reply can format it after the transaction.
        String newCash;
        try {
            String oldCash = userModel.getAccount().getCash();

            // 根据扣分金额和账户原始金额重新计算账户金额
            if (MoneyUtils.isBigThan(unrechargeMoney, oldCash)) {
                newCash = "0";
            } else {
                newCash = MoneyUtils.subtract(oldCash, unrechargeMoney);
            }

            // The balance update and the transfer record share one transaction, so a failed record
            // rolls the deduction back before it is reported as failed.
            transactionService.transactionalCall(() -> {
                // 更新用户账户金额
                if (!accountService.updateAccount(userModel.getUserId(), newCash, oldCash)) {
                    // A false update result is turned into an exception, so the transactional call
                    // fails and the catch sends the generic failure reply.
                    throw new RuntimeException("扣分失败");
                }

                // 生成转账流水单据: the amount actually taken, which is the whole cash when the
                // request exceeds it
                String takenMoney = MoneyUtils.subtract(oldCash, newCash);
                // Both amount arguments get takenMoney; with 100 cash and a request of 40, newCash
                // is 60 and takenMoney is 100 minus 60, which is 40.
                accountService.createTransferMoneyItem(user.getId(), userModel.getUserId(),
                        takenMoney, takenMoney, command());
            });
        } catch (Exception e) {
            log.error("{} 给 {} 扣分失败: {}", user.getId(), userModel.getUserId(), Throwables.getStackTraceAsString(e));
            responseMsg.setText("扣分失败");
            sender.send(responseMsg);
            return;
        }

        responseMsg.setText(String.format("扣分成功，当前用户账户现金：%s",
                MoneyUtils.formatMoney(newCash)));
        sender.send(responseMsg);
    }

    /**
     * Requires exactly two tokens: a numeric id, and an amount accepted by both MoneyUtils and
     * NumberUtils and greater than zero. So "/unrecharge2 42 0" fails on the amount and
     * "/unrecharge2 42" fails on the token count.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        String[] split = trimd.split("\\s+");
        // 只能是两个分割段
        if (split.length != 2) {
            return false;
        }
        String chatId = split[0];
        String money = split[1];
        // 不是数字
        if (!NumberUtils.isNumber(chatId)) {
            return false;
        }

        // 分值不是数字
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }

        // 分值小于等于0
        if (MoneyUtils.isLessAndEqThanZero(money)) {
            return false;
        }
        return true;
    }

    /**
     * Assumes validateFormat has passed, so split has two entries; the amount stays a string for
     * the MoneyUtils arithmetic.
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
        return "/unrecharge2";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "扣分";
    }
}
