/*
 * Admin command that reverses a freeze. An admin triggers it by replying to a member's group
 * message with "/unfreeze ...". The member's whole frozen balance is added back to cash, and the
 * frozen balance is set to zero. ignore lets through only non-bot senders who are in the
 * configured admin list. extraProcess finds the replied-to user, computes the new cash and writes
 * cash and frozen together. Only success produces a chat reply; skips and failures are at most
 * logged.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

@Component
public class UnFreezeCommand extends GroupPlayOnlyGame implements Game {
    private static final Logger log = LoggerFactory.getLogger(UnFreezeCommand.class);

    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;

    /**
     * Fallback admin IDs, used only when the configured comma-separated list fails to parse.
     */
    private Set<Long> admins = Sets.newHashSet(6968327327L, 5384541338L);

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {

    }

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid) {
        return null;
    }

    @Override
    protected void exceptionHandle(Update update) {

    }

    @Override
    protected boolean ignore(Update update) {
        User user = update.getMessage().getFrom();
        if (user.getIsBot()) return true;

        // A value such as "1, 2" parses to {1, 2}. Any entry that is not a number throws, and the
        // fallback set is used instead.
        String adminUserIds = sysConfigService.getStringValue("ADMIN_CHARGE_USER_IDS", "6968327327");
        Set<Long> adminIds;
        try {
            adminIds = Arrays.stream(StringUtils.split(adminUserIds, ",")).map(String::trim).map(e -> Long.valueOf(e)).collect(Collectors.toSet());
        } catch (Exception e) {
            log.warn("exception happends when recharge: ", e);
            adminIds = admins;
        }
        if (!adminIds.contains(user.getId())) return true;
        return false;
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();

        Integer messageId = message.getMessageId();
        // The reply target is set before the checks, but only the success path sends the message.
        responseMsg.setReplyToMessageId(messageId);

        Message replyToMessage = message.getReplyToMessage();
        // Without a replied-to message there is no member to act on, so nothing happens.
        if (replyToMessage == null) {
            return;
        }

        User transfer2User = replyToMessage.getFrom();
        if (transfer2User.getIsBot()) {
            return;
        }

        userService.initUser(transfer2User);
        UserModel userModel = userService.queryUser(transfer2User.getId());
        String oldCash = userModel.getAccount().getCash();
        String frozen = userModel.getAccount().getFrozen();
        // Nothing is frozen, so there is nothing to release, and no reply is sent.
        if (StringUtils.isBlank(frozen) || MoneyUtils.isSmallOrEqual(frozen, "0")) {
            return;
        }

        // the whole frozen balance goes back to cash
        String newCash = MoneyUtils.add(oldCash, frozen);
        // Example: cash 5 and frozen 70 become cash 75 and frozen 0. A false result from the
        // update is raised so that the catch logs it without replying.
        try {
            if (!accountService.updateAccountCashAndFreeze(transfer2User.getId(), newCash, oldCash, "0")) {
                throw new RuntimeException("解冻资金失败");
            }
            responseMsg.setText("解冻资金成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("解冻资金失败: {}", Throwables.getStackTraceAsString(e));
        }
    }

    @Override
    public String command() {
        return "/unfreeze";
    }

    @Override
    public String cmdDesc() {
        return "解冻";
    }

    @Override
    public boolean tryMatch(String command) {
        // Only "/unfreeze" followed by a space and further text matches, and the whole input must
        // be under 100 characters.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
