/*
 * Handles "/zz amount" in groups: the sender replies to another user's message to move money to
 * that user. extraProcess checks the reply target, the amount format and the sender's balance. It
 * then splits the amount with MoneyUtils.discountMoney at rate "0.1", and inside one
 * transactionalCall updates both accounts and records a transfer item. Every outcome, success or
 * failure, is sent as a reply to the command message.
 */
package com.brabevia.game_bot.games.nongame;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.GroupPlayOnlyGame;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.service.AccountService;
import com.brabevia.game_bot.service.TransactionService;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.MoneyUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;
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
public class ZzCommand extends GroupPlayOnlyGame implements Game {
    private static final Logger log = LoggerFactory.getLogger(ZzCommand.class);
    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private TransactionService transactionService;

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
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();
        User user = message.getFrom();
        Integer messageId = message.getMessageId();
        responseMsg.setReplyToMessageId(messageId);
        Message replyToMessage = message.getReplyToMessage();
        // The recipient comes only from the replied-to message; without one, the usage text is
        // sent and nothing else happens.
        if (replyToMessage == null) {
            // 没有回复消息
            responseMsg.setText("格式错误\n" +
                    "请回复需要转账对象的消息，然后输入转账指令：\n" +
                    "/zz 转账数额\n" +
                    "每笔转账需要扣除10%手续费");
            sender.send(responseMsg);
            return;
        }
        User transfer2User = replyToMessage.getFrom();
        // Bot accounts are refused before any user record is initialised or any money moves.
        if (transfer2User.getIsBot()) {
            responseMsg.setText("不能给机器人转账");
            sender.send(responseMsg);
            return;
        }
        // 初始化转账用户
        userService.initUser(transfer2User);
        // 校验转账金额
        String text = update.getMessage().getText();
        // initUser above runs before this check, so it happens even when the amount is then
        // rejected.
        if (!validateFormat(text)) {
            responseMsg.setText("格式错误\n" +
                    "请回复需要转账对象的消息，然后输入转账指令：\n" +
                    "/zz 转账数额\n" +
                    "每笔转账需要扣除10%手续费");
            sender.send(responseMsg);
            return;
        }
        // Same extraction as in validateFormat, which has already confirmed a single positive
        // number here.
        String transferMoney = StringUtils.trim(StringUtils.substringAfter(text, command()));
        UserModel userModel = userService.queryUser(user.getId());
        UserModel userModel2 = userService.queryUser(transfer2User.getId());
        String cash = userModel.getAccount().getCash();
        // Balance is checked against the full amount, because the full amount is what the sender
        // is debited below.
        if (MoneyUtils.isSmallThan(cash, transferMoney)) {
            responseMsg.setText(String.format("余额不足，转账数额：%s", MoneyUtils.formatMoney(transferMoney)));
            sender.send(responseMsg);
            return;
        }
        // The left value is what the recipient is credited, and the right value is the fee shown
        // in the success reply.
        Triple<String, String, String> ret = MoneyUtils.discountMoney(transferMoney, "0.1");
        String realTransferMoney = ret.getLeft();
        String realDiscountMoney = ret.getMiddle();
        String displayDiscountMoney = ret.getRight();
        List<UserModel> users = Lists.newArrayList(userModel, userModel2);
        // Sorting by user id makes the two account updates run in ascending id order, whichever
        // side is sending.
        users.sort(Comparator.comparing(UserModel::getUserId));
        try {
            transactionService.transactionalCall(() -> {
                for (UserModel model : users) {
                    Long userId = model.getUserId();
                    String oldCash = model.getAccount().getCash();
                    String newCash;
                    // The sender, matched by id, loses the full transferMoney while the recipient
                    // gains only realTransferMoney; the difference is the fee.
                    if (Objects.equals(userModel.getUserId(), userId)) {
                        newCash = MoneyUtils.subtract(oldCash, transferMoney);
                    } else {
                        newCash = MoneyUtils.add(oldCash, realTransferMoney);
                    }
                    // updateAccount gets the cash value read earlier as oldCash; a false result
                    // throws, leaving the lambda before the transfer item is created and landing
                    // in the catch below.
                    if (!accountService.updateAccount(userId, newCash, oldCash)) {
                        throw new RuntimeException("转账失败");
                    }
                }
                // Written only after both balance updates succeed, recording the requested amount
                // and the credited amount under the command name.
                accountService.createTransferMoneyItem(userModel.getUserId(), userModel2.getUserId(), transferMoney,
                        realTransferMoney, command());
            });
        } catch (Exception e) {
            // Any exception, including the one thrown above, is logged with both user ids and the
            // stack trace, and the user receives a generic failure reply.
            log.error("{} 给 {} 转账失败: {}", userModel.getUserId(), userModel2.getUserId(), Throwables.getStackTraceAsString(e));
            responseMsg.setText("转账失败");
            sender.send(responseMsg);
            return;
        }
        responseMsg.setText(String.format("转账成功，实际到账：%s，手续费：%s",
                MoneyUtils.formatMoney(realTransferMoney),
                MoneyUtils.formatMoney(displayDiscountMoney)));
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        // Exactly one token is allowed, so "/zz 5 0" is rejected.
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String money = split[0];
        // The token must pass both MoneyUtils.isNumber and the commons-lang NumberUtils.isNumber
        // check.
        if (!MoneyUtils.isNumber(money) || !NumberUtils.isNumber(money)) {
            return false;
        }
        // Zero and negative amounts are rejected, e.g. "/zz 0" or "/zz -3".
        if (MoneyUtils.isLessAndEqThanZero(money)) {
            return false;
        }
        return true;
    }

    @Override
    public String command() {
        return "/zz";
    }

    @Override
    public String cmdDesc() {
        return "转账";
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow "/zz" and the text must be under 100 chars; bare "/zz" returns false
        // here.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
