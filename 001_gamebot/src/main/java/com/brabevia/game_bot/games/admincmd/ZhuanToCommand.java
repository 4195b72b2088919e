/*
 * Handles the admin command /recharge2, which credits a user chosen by numeric id rather than by a
 * replied-to message. The extraProcess method validates the text, parses it into an id and an
 * amount with parseCmd, and looks the user up. It then adds the amount to that user's cash balance
 * together with a transfer record in one transaction, and replies with the outcome. The chat-type
 * filter is left to the base class, because accept is not overridden here.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class ZhuanToCommand extends AdminBaseCommand {
    private static final Logger log = LoggerFactory.getLogger(ZhuanToCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        User user = message.getFrom();

        String text = update.getMessage().getText();
        // Validation must come first, because parseCmd assumes two tokens exist and indexes
        // split[1] without checking.
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge2 用户id 充值数额");
            sender.send(responseMsg);
            return;
        }

        Pair<Long, String> pair = parseCmd(text);
        Long userId = pair.getLeft();
        String rechargeMoney = pair.getRight();

        // Unlike /recharge, no user is initialized here, so an unknown id is reported back instead
        // of being created.
        UserModel userModel2 = userService.queryUser(userId);
        if (userModel2 == null) {
            responseMsg.setText("被充值的用户id不存在");
            sender.send(responseMsg);
            return;
        }

        //处理充值
        try {
            String oldCash = userModel2.getAccount().getCash();
            // The balance is read and summed before the transaction starts, as in /recharge.
            String newCash = MoneyUtils.add(oldCash, rechargeMoney);
            // The old cash is passed along with the new, and a false result aborts before the
            // transfer item is recorded.
            // The balance update and the transfer record share one transaction, so a failed record
            // rolls the recharge back before it is reported as failed.
            transactionService.transactionalCall(() -> {
                boolean b = accountService.updateAccount(userModel2.getUserId(), newCash, oldCash);
                if (!b) {
                    throw new RuntimeException("充值失败");
                }
                // The admin is recorded as the source, and the command string is the record's
                // label.
                accountService.createTransferMoneyItem(user.getId(), userModel2.getUserId(), rechargeMoney, rechargeMoney, command());
            });
        } catch (Exception e) {
            // Every failure inside the transaction ends up here, with the same generic reply.
            log.error("{} 给 {} 充值失败: {}", user.getId(), userModel2.getUserId(), Throwables.getStackTraceAsString(e));
            responseMsg.setText("充值失败");
            sender.send(responseMsg);
            return;
        }
        responseMsg.setText(String.format("充值成功，到账：%s", MoneyUtils.formatMoney(rechargeMoney)));
        sender.send(responseMsg);
    }


    /**
     * Requires exactly two tokens: an id and then a positive amount. For example, "/recharge2
     * 12345 100" gives ["12345", "100"] and passes. "/recharge2 100" has one token and fails, and
     * "/recharge2 12345 -5" fails the positivity check.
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
        // 用户id和金额都必须是数字
        if (!NumberUtils.isNumber(chatId)) {
            return false;
        }
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }
        if (MoneyUtils.isLessAndEqThanZero(money)) {
            return false;
        }
        return true;
    }

    /**
     * Repeats the trimming and splitting from validateFormat and relies on it having passed. For
     * "/recharge2 12345 100" it returns the pair (12345L, "100").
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
        return "/recharge2";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "充值";
    }
}
