/*
 * Admin command that moves a member's whole cash balance into their frozen balance. An admin
 * triggers it by replying to the member's group message with "/freeze ...". ignore filters out
 * bots and anyone not in the configured admin list before extraProcess runs. extraProcess resolves
 * the replied-to user, reads their account and writes the new cash and frozen values in one
 * service call. Only success gets a reply in the chat; every skip or failure is at most logged.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.TransactionService;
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
public class FreezeCommand extends GroupPlayOnlyGame implements Game {
    private static final Logger log = LoggerFactory.getLogger(FreezeCommand.class);

    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private TransactionService transactionService;

    /**
     * Fallback admin IDs, used only when the configured list cannot be parsed.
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

        // Admin IDs come from a comma-separated config value, so "1, 2" is split, trimmed and
        // parsed to {1, 2}. A non-numeric entry throws, and the fallback set is used instead.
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
        // The reply target is set before the checks below, but only the success path actually
        // sends this message.
        responseMsg.setReplyToMessageId(messageId);

        Message replyToMessage = message.getReplyToMessage();
        // Without a reply there is no target member, so the command does nothing.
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
        // A member with no positive cash has nothing to freeze, and no reply is sent.
        if (StringUtils.isBlank(oldCash) || MoneyUtils.isSmallOrEqual(oldCash, "0")) {
            return;
        }

        String frozen = userModel.getAccount().getFrozen();
        // A blank or non-positive frozen balance is treated as zero before it is added to the
        // cash.
        if (StringUtils.isBlank(frozen) || MoneyUtils.isSmallOrEqual(frozen, "0")) {
            frozen = "0";
        }

        // all cash moves into the frozen balance
        String freezeMoney = MoneyUtils.add(oldCash, frozen);
        // Example: cash 50 and frozen 20 become cash 0 and frozen 70. The old cash is passed to
        // the service alongside the new values.
        String newCash = "0";
        try {
            // A false result is turned into an exception so that the catch logs it; in that case
            // the admin gets no message.
            if (!accountService.updateAccountCashAndFreeze(transfer2User.getId(), newCash, oldCash, freezeMoney)) {
                throw new RuntimeException("冻结资金失败");
            }
            responseMsg.setText("冻结资金成功");
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("冻结资金失败: {}", Throwables.getStackTraceAsString(e));
        }
    }

    @Override
    public String command() {
        return "/freeze";
    }

    @Override
    public String cmdDesc() {
        return "冻结";
    }

    @Override
    public boolean tryMatch(String command) {
        // Matching needs the command followed by a space, so a bare "/freeze" does not match.
        // Input of 100 characters or more is refused.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
