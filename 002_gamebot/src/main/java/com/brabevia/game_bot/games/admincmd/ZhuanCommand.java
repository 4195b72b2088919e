/*
 * Admin recharge command that credits an amount to a member's cash. An admin triggers it by
 * sending "/recharge <amount>" as a reply to the member's group message. ignore drops bots and
 * senders outside the configured admin list. extraProcess checks the reply target and validates
 * the amount with validateFormat. It then updates the balance and records a transfer item from the
 * admin to the member inside one transaction. Unlike the freeze commands, every outcome gets a
 * chat reply: a format error, a bot target, a failure or a success.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.SysConfigService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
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
public class ZhuanCommand extends GroupPlayOnlyGame implements Game {
    private static final Logger log = LoggerFactory.getLogger(ZhuanCommand.class);

    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private SysConfigService sysConfigService;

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
    protected boolean ignore(Update update) {
        User user = update.getMessage().getFrom();
        if (user.getIsBot()) return true;

        // The comma-separated config value is trimmed and parsed per entry, so "1, 2" gives {1,
        // 2}. A non-numeric entry throws, and the fallback set is used.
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

        User user = message.getFrom();
        Integer messageId = message.getMessageId();
        responseMsg.setReplyToMessageId(messageId);

        Message replyToMessage = message.getReplyToMessage();
        if (replyToMessage == null) {
            // The reply shows the recharge syntax so that the admin can retry on the member's
            // message.
            responseMsg.setText("格式错误\n请回复需要充值对象的消息，然后输入充值指令：\n/recharge 充值数额");
            sender.send(responseMsg);
            return;
        }

        User recharge2User = replyToMessage.getFrom();
        if (recharge2User.getIsBot()) {
            responseMsg.setText("不能给机器人充值");
            sender.send(responseMsg);
            return;
        }
        // This runs before the amount is validated, so the target is initialised even when the
        // amount later turns out to be malformed.
        userService.initUser(recharge2User);

        String text = update.getMessage().getText();
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n请回复需要转账对象的消息，然后输入转账指令：\n/zz 转账数额\n每笔转账需要扣除10%手续费");
            sender.send(responseMsg);
            return;
        }

        // The text after the first occurrence of the command is trimmed, so "/recharge 100" yields
        // "100". validateFormat has already checked that value.
        String rechargeMoney = StringUtils.trim(StringUtils.substringAfter(text, command()));
        UserModel userModel2 = userService.queryUser(recharge2User.getId());
        try {
            String oldCash = userModel2.getAccount().getCash();
            // The new cash is computed from the balance just read, so 30 plus 100 gives 130.
            String newCash = MoneyUtils.add(oldCash, rechargeMoney);
            // The old cash is passed so the service can detect a concurrent change; a false result
            // aborts the recharge before the transfer item is written.
            // The balance update and the transfer record share one transaction, so a failed record
            // rolls the recharge back before the admin is told it failed.
            transactionService.transactionalCall(() -> {
                if (!accountService.updateAccount(userModel2.getUserId(), newCash, oldCash)) throw new RuntimeException("充值失败");
                // The admin is recorded as the source and the member as the receiver. The same
                // amount fills both amount arguments, and the command string is stored with the
                // item.
                accountService.createTransferMoneyItem(user.getId(), userModel2.getUserId(), rechargeMoney, rechargeMoney, command());
            });
        } catch (Exception e) {
            log.error("{} 给 {} 充值失败: {}", user.getId(), userModel2.getUserId(), Throwables.getStackTraceAsString(e));
            responseMsg.setText("充值失败");
            sender.send(responseMsg);
            return;
        }

        // The success reply shows the credited amount, not the new balance.
        responseMsg.setText(String.format("充值成功，到账：%s", MoneyUtils.formatMoney(rechargeMoney)));
        sender.send(responseMsg);
    }

    /**
     * Accepts exactly one token after the command, which must pass both number checks and be above
     * zero. "100" passes, "100 200" fails because it has two tokens, and "0" or "-5" fail the
     * final check.
     */
    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) return false;

        String[] split = trimd.split("\\s+");
        if (split.length != 1) return false;
        String money = split[0];
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) return false;
        if (MoneyUtils.isLessAndEqThanZero(money)) return false;

        return true;
    }

    @Override
    public String command() {
        return "/recharge";
    }

    @Override
    public String cmdDesc() {
        return "充值";
    }

    @Override
    public boolean tryMatch(String command) {
        // Only "/recharge" followed by a space matches, so a bare command falls through. The whole
        // input must be under 100 characters.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
