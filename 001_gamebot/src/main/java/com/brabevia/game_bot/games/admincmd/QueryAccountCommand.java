/*
 * Handles the admin command that shows one user's balances. The text after the command must be one
 * numeric user id: validateFormat checks it and parseCmd reads it again. The user record supplies
 * an escaped full name, and the account record supplies cash, deposit and frozen amounts, all sent
 * in one reply. A missing user gets its own reply, and an exception during the lookups is logged
 * with its stack trace and answered with the usage text.
 */
package com.brabevia.game_bot.games.admincmd;

import com.google.common.base.Throwables;
import com.brabevia.game_bot.models.AccountModel;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 查询账户信息
 */
@Component
public class QueryAccountCommand extends AdminBaseCommand {

    private static final Logger log = LoggerFactory.getLogger(QueryAccountCommand.class);

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        String text = update.getMessage().getText();
        // Returning early on a bad format keeps parseCmd from running, since parseCmd reads the
        // first token without checking that one exists.
        if (!validateFormat(text)) {
            responseMsg.setText("查询账户信息指令格式如下：\n/queryAccount <用户id>");
            sender.send(responseMsg);
            return;
        }
        long chatId = parseCmd(text);
        try {

            UserModel userModel = userService.queryUser(chatId);
            if (userModel == null) {
                responseMsg.setText("用户不存在");
                sender.send(responseMsg);
                return;
            }
            // Only the name goes through TgHtmlUtil.htmlEscape; the three amounts are inserted as
            // the strings the account record returns.
            String fullName = TgHtmlUtil.htmlEscape(userModel.buildFullName());

            AccountModel accountModel = accountService.queryAccount(chatId);
            String cash = accountModel.getCash();
            String deposit = accountModel.getDeposit();
            String frozen = accountModel.getFrozen();

            responseMsg.setText(String.format("用户名：%s\n现金：%s\n存款：%s\n冻结资金：%s", fullName, cash, deposit, frozen));
            sender.send(responseMsg);
        } catch (Exception e) {
            log.error("查询用户 {} 账户信息失败: {}", chatId, Throwables.getStackTraceAsString(e));
            responseMsg.setText("查询账户信息指令格式如下：\n/queryAccount <用户id>");
            sender.send(responseMsg);
        }
    }

    private boolean validateFormat(String text) {
        // The text after the command is trimmed, and text lacking the command yields an empty
        // string, which fails. Example: '/queryAccount  42 ' leaves '42', one token, and passes,
        // while '/queryAccount 42 7' gives two tokens and is rejected.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String chatId = split[0];
        if (!NumberUtils.isNumber(chatId)) {
            return false;
        }
        return true;
    }

    /**
     * This repeats validateFormat's trimming and split and parses the first token, so it must only
     * run after validateFormat returned true.
     */
    private Long parseCmd(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        String[] split = trimd.split("\\s+");
        String chatId = split[0];
        return Long.parseLong(chatId);
    }

    @Override
    public String command() {
        return "/queryAccount";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查询账户信息";
    }
}
