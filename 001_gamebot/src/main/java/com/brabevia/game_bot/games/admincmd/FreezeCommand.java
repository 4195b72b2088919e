/*
 * Handles /freeze, sent as a reply in a group: it moves all of the replied-to user's cash into
 * their frozen balance. Bots and users with no positive cash are skipped silently, and replies to
 * the admin are threaded to the command message. Success is announced in the chat; a failed update
 * is only logged.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

// an admins' reply command in groups, as /recharge is
@Component
public class FreezeCommand extends ZhuanCommand implements Game {
    private static final Logger log = LoggerFactory.getLogger(FreezeCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        Integer messageId = message.getMessageId();
        // 设置回复消息条件
        responseMsg.setReplyToMessageId(messageId);
        Message replyToMessage = message.getReplyToMessage();
        if (replyToMessage == null) {
            return;
        }
        User transfer2User = replyToMessage.getFrom();
        if (transfer2User.getIsBot()) {
            return;
        }
        // Calls initUser for the replied-to user before querying, and the queried model is used
        // without a null check.
        userService.initUser(transfer2User);
        UserModel userModel = userService.queryUser(transfer2User.getId());
        String oldCash = userModel.getAccount().getCash();
        if (StringUtils.isBlank(oldCash) || MoneyUtils.isSmallOrEqual(oldCash, "0")) {
            return;
        }
        String frozen = userModel.getAccount().getFrozen();
        // A blank or non-positive frozen amount counts as zero, so it never lowers the result.
        if (StringUtils.isBlank(frozen) || MoneyUtils.isSmallOrEqual(frozen, "0")) {
            frozen = "0";
        }
        // Example: cash 100 and frozen 20 give frozen 120 and cash 0. With frozen -5, the new
        // frozen amount equals the cash, 100.
        String freezeMoney = MoneyUtils.add(oldCash, frozen);
        String newCash = "0";
        try {
            boolean success = accountService.updateAccountCashAndFreeze(transfer2User.getId(), newCash, oldCash, freezeMoney);
            if (success) {
                responseMsg.setText("冻结资金成功");
                sender.send(responseMsg);
            } else {
                // A false result is turned into an exception so both failure paths share the
                // catch, which only logs; the chat gets no failure message.
                throw new RuntimeException("冻结资金失败");
            }
        } catch (Exception e) {
            log.error("冻结资金失败: {}", Throwables.getStackTraceAsString(e));
        }
    }

    @Override
    public String command() {
        return "/freeze";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "冻结";
    }

}
