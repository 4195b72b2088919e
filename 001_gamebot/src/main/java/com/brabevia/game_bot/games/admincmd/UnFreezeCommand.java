/*
 * Releases the frozen funds of the user whose message the admin replies to. The whole frozen
 * amount is moved into cash and frozen is set to "0" in one account update. The command returns
 * with no reply when there is no replied-to message, when that message is from a bot, or when
 * frozen is blank or not above zero. A failed update is only logged.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

// an admins' reply command in groups, as /recharge is
@Slf4j
@Component
public class UnFreezeCommand extends ZhuanCommand implements Game {

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();

        Integer messageId = message.getMessageId();
        // The confirmation is sent as a reply to the admin's command message.
        responseMsg.setReplyToMessageId(messageId);

        Message replyToMessage = message.getReplyToMessage();
        if (replyToMessage == null) {
            return;
        }

        User transfer2User = replyToMessage.getFrom();
        if (transfer2User.getIsBot()) {
            return;
        }

        //创建账户
        userService.initUser(transfer2User);
        // initUser runs before queryUser, which is then assumed to return a user with an account.
        UserModel userModel = userService.queryUser(transfer2User.getId());

        String oldCash = userModel.getAccount().getCash();
        String frozen = userModel.getAccount().getFrozen();

        // For example, cash "100" with frozen "40" gives new cash "140" and frozen "0". A frozen
        // value of "0" or less leaves the account unchanged.
        if (StringUtils.isBlank(frozen) || MoneyUtils.isSmallOrEqual(frozen,"0")) {
            return;
        }

        String newCash = MoneyUtils.add(oldCash, frozen);
        try {
            // The update receives the new cash, the cash read above and "0" for frozen. A false
            // result becomes an exception.
            if (!accountService.updateAccountCashAndFreeze(transfer2User.getId(), newCash, oldCash,"0")) {
                throw new RuntimeException("解冻资金失败");
            }

            responseMsg.setText("解冻资金成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            // The failure is only logged, so the admin gets no reply.
            log.error("解冻资金失败: {}", Throwables.getStackTraceAsString(e));
        }
    }

    @Override
    public String command() {
        return "/unfreeze";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "解冻";
    }
}
