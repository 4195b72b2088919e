/*
 * Handles the private-chat "/settitle" command, which lets a user pick their own title. tryMatch
 * admits text that starts with the command plus a space. extraProcess then validates what follows,
 * refuses titles that SystemTitle reports as system titles, and stores the rest through
 * UserService. Each branch replies with one of the fixed message strings. No keyboard is built and
 * the header text is blank, so every reply carries only the text set in extraProcess.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.SystemTitle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

@Component
public class SetTitleCommand extends PrivateOnlyGame implements Game {
    @Autowired
    private UserService userService;
    /**
     * Usage help sent whenever validateFormat rejects the input; the limits it states (one title,
     * length above zero and at most 8) match the checks in validateFormat.
     */
    private String message = "自定义称号功能使用说明\n私聊Bot使用如下指令格式\n" +
            "/settitle 自定义称号\n" +
            "比如\n" +
            "/settitle 高级玩家\n" +
            "使用限制\n" +
            "称号字符长度大于零小于等于8\n" +
            "不可自定义为系统默认称号\n"+
            "常规称呼免费修改，突破限制请联系管理员";
    private String success = "称号设置完成\n您的当前称号：%s";
    private String failed = "❗️称号设置失败，请重试";
    private String notAllow = "称号不能与系统默认称号相同";

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid) {
        return null;
    }

    @Override
    protected void setHeaderInfo(SendMessage responseMsg) {
        responseMsg.setText("");
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();
        String text = update.getMessage().getText();
        // Validation runs before extraction, so the title taken below is already known to be one
        // non-blank token of at most 8 characters.
        if (!validateFormat(text)) {
            responseMsg.setText(message);
            sender.send(responseMsg);
            return;
        }
        // substringAfter cuts at the first occurrence of "/settitle", so "/settitle 高级玩家" yields
        // the title "高级玩家".
        String title = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (SystemTitle.isSystemTitle(title)) {
            responseMsg.setText(notAllow);
            sender.send(responseMsg);
            return;
        }
        // A false result from updateTitle falls through to the generic failure reply below.
        if (userService.updateTitle(userId, title)) {
            responseMsg.setText(String.format(success, title));
            sender.send(responseMsg);
            return;
        }
        responseMsg.setText(failed);
        sender.send(responseMsg);
    }

    private boolean validateFormat(String text) {
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));
        if (StringUtils.isBlank(trimd)) {
            return false;
        }
        // Any inner whitespace produces more than one token and a rejection, e.g. "/settitle a b"
        // splits into two.
        String[] split = trimd.split("\\s+");
        if (split.length != 1) {
            return false;
        }
        String title = StringUtils.trim(split[0]);
        if (StringUtils.isBlank(title)) {
            return false;
        }
        // StringUtils.length counts UTF-16 chars, so "高级玩家" counts as 4 and passes, while a
        // 9-character title fails.
        if (StringUtils.length(title) > 8) {
            return false;
        }
        return true;
    }

    @Override
    public String command() {
        return "/settitle";
    }

    @Override
    public String cmdDesc() {
        return "设置头衔";
    }

    @Override
    public boolean tryMatch(String command) {
        // A space must follow the command, so bare "/settitle" returns false here; text of 100
        // chars or more is also refused.
        if (StringUtils.isNotEmpty(command) && command.length() < 100 && StringUtils.startsWith(command, command() + " ")) {
            return true;
        }
        return false;
    }
}
