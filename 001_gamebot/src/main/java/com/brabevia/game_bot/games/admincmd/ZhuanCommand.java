/*
 * Handles the admin command /recharge in group chats: the admin replies to a target user's message
 * with an amount, and that amount is added to the target's cash balance. The extraProcess method
 * resolves the target from the replied-to message and validates the argument text with
 * validateFormat. It then runs the balance update and the transfer record in one transaction and
 * replies with success or failure. The accept method admits only group chats, and setRejectInfo
 * supplies the group-only hint.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class ZhuanCommand extends AdminBaseCommand implements Game {
    private static final Logger log = LoggerFactory.getLogger(ZhuanCommand.class);

    @Override
    protected boolean accept(String chatType) {
        return ChatUtil.isGroupChat(chatType);
    }

    @Override
    protected void setRejectInfo(SendMessage responseMsg, Locale locale) {
        responseMsg.setText(I18nUtils.getMessage(LanCode.HINT_GROUP_ONLY, locale));
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        User user = message.getFrom();
        Integer messageId = message.getMessageId();
        // Every reply, including each error hint, is threaded under the admin's command message.
        responseMsg.setReplyToMessageId(messageId);

        //处理被回复消息，校验要充值人的id
        Message replyToMessage = message.getReplyToMessage();
        // The recharge target is taken only from the replied-to message, so a bare command has no
        // target and gets the format hint.
        if (replyToMessage == null) {
            responseMsg.setText("格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge 充值数额");
            sender.send(responseMsg);
            return;
        }
        User recharge2User = replyToMessage.getFrom();
        // Bot accounts are refused before any user record is touched.
        if (recharge2User.getIsBot()) {
            responseMsg.setText("不能给机器人充值");
            sender.send(responseMsg);
            return;
        }
        // This runs before the format check, so a target is initialized even when the command text
        // is then rejected.
        userService.initUser(recharge2User);
        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge 充值数额");
            sender.send(responseMsg);
            return;
        }
        // The first whitespace-separated token after the command is the amount, and a second
        // token, which validateFormat allows, is ignored. For example, "/recharge 100 note" splits
        // to ["100", "note"], so the amount is "100".
        String trimmed = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimmed.split("\\s+");
        String rechargeMoney = split[0];
        UserModel userModel2 = userService.queryUser(recharge2User.getId());
        //处理充值
        try {
            String oldCash = userModel2.getAccount().getCash();
            // The new balance is computed from the balance read just above, outside the
            // transaction.
            String newCash = MoneyUtils.add(oldCash, rechargeMoney);
            // updateAccount receives the old cash as well as the new; a false result, for example
            // if the balance changed since it was read, is treated as a failure and no transfer
            // item is written.
            // The balance update and the transfer record share one transaction, so a failed record
            // rolls the recharge back before it is reported as failed.
            transactionService.transactionalCall(() -> {
                boolean b = accountService.updateAccount(userModel2.getUserId(), newCash, oldCash);
                if (!b) {
                    throw new RuntimeException("充值失败");
                }
                // The record names the admin as source and the target as receiver, passes the same
                // amount in both amount slots, and uses the command string as its label.
                accountService.createTransferMoneyItem(user.getId(), userModel2.getUserId(), rechargeMoney, rechargeMoney, command());
            });
        } catch (Exception e) {
            // Any failure gets only a generic reply, while the log keeps the full stack trace for
            // the admin and target ids.
            log.error("{} 给 {} 充值失败: {}", user.getId(), userModel2.getUserId(), Throwables.getStackTraceAsString(e));
            responseMsg.setText("充值失败");
            sender.send(responseMsg);
            return;
        }
        // This is reached only when the transactional call returned without throwing.
        responseMsg.setText(String.format("充值成功，到账：%s", MoneyUtils.formatMoney(rechargeMoney)));
        sender.send(responseMsg);
    }

    /**
     * Returns true only if the text after the command holds one or two tokens and the first passes
     * both number checks and is above zero. "/recharge" with no arguments, "/recharge abc" and
     * "/recharge 0" all return false, and "/recharge 5 x" returns true.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 1 && split.length != 2) {
            return false;
        }
        String money = split[0];
        // 金额必须是数字
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }
        if (MoneyUtils.isLessAndEqThanZero(money)) {
            return false;
        }
        return true;
    }

    @Override
    public String command() {
        // Also used as the split point when parsing the arguments and as the label on the transfer
        // record.
        return "/recharge";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "充值";
    }
}
