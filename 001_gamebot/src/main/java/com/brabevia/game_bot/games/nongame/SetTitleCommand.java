/*
 * Lets a user set a short personal title. extraProcess reads the user's language preference and
 * validates the text after the command. It refuses titles that SystemTitle reports as system
 * titles, then sends a success or failure reply according to what userService.updateTitle returns,
 * each reply in the user's language.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.service.UserService;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.SystemTitle;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;

/**
 * 设置用户title的命令
 */
@Component
public class SetTitleCommand extends PrivateOnlyGame implements Game {

    @Autowired
    private UserService userService;

    @Override
    protected InlineKeyboardMarkup buildCommonKeyBord(String uuid, Locale locale) {
        // No keyboard is attached to this command's replies.
        return null;
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        User from = update.getMessage().getFrom();
        Long userId = from.getId();

        Locale userLan = sysConfigService.getUserLan(userId, LocaleUtil.getDefault());

        // This text is validated, then cut and trimmed again to get the title; once validation
        // passes, that remainder is a single token of at most 10 chars.
        String text = update.getMessage().getText();
        // 进行命令格式校验
        if (!validateFormat(text)) {
            // 个人语言偏好
            responseMsg.setText(I18nUtils.getMessage(LanCode.SETTITLE_MESSAGE, userLan));
            // Each failing check sends its message and returns, so later checks and the update run
            // only for input that passed the earlier ones.
            sender.send(responseMsg);
            return;
        }

        // 获取输入的title
        String title = StringUtils.trim(StringUtils.substringAfter(text, command()));
        // 不允许使用系统的title
        if (SystemTitle.isSystemTitle(title)) {
            // 个人语言偏好
            responseMsg.setText(I18nUtils.getMessage(LanCode.SETTITLE_NOT_ALLOW, userLan));
            sender.send(responseMsg);
            return;
        }

        // 执行修改
        if (userService.updateTitle(userId, title)) {
            // 设置title成功
            responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.SETTITLE_SUCCESS, userLan), TgHtmlUtil.htmlEscape(title)));
            sender.send(responseMsg);
        } else {
            // 设置title失败
            responseMsg.setText(I18nUtils.getMessage(LanCode.SETTITLE_FAILED, userLan));
            sender.send(responseMsg);
        }

    }


    /**
     * 校验输入格式是否正确
     */
    private boolean validateFormat(String text) {
        // substringAfter cuts at the first occurrence of "/settitle"; tryMatch has already
        // required the text to start with it plus a space.
        String trimd = StringUtils.trim(StringUtils.substringAfter(text, command()));

        if (StringUtils.isBlank(trimd)) {
            return false;
        }

        // 使用空格分割剩余文本，检查参数个数是否正确
        String[] split = trimd.split("\\s+");
        // Exactly one whitespace-separated token is allowed: "/settitle  Hero " gives "Hero" and
        // passes, while "/settitle Big Boss" splits into two tokens and fails.
        if (split.length != 1) {
            return false;
        }

        String title = StringUtils.trim(split[0]);
        // 不允许title为空
        if (StringUtils.isBlank(title)) {
            return false;
        }

        // 校验长度不大于10
        if (StringUtils.length(title) > 10) {
            // Length counts UTF-16 chars, so "abcdefghij" (10) passes and an 11-letter title
            // fails. An emoji outside the Basic Multilingual Plane uses two of the ten.
            return false;
        }

        return true;
    }

    @Override
    public String command() {
        return "/settitle";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.SETTITLE_NAME, locale);
    }

    @Override
    public boolean tryMatch(String command) {

        // Input must be non-empty, shorter than 100 chars and start with "/settitle " including
        // the space, so a bare "/settitle" is not matched here.
        if (
                StringUtils.isNotEmpty(command)
                && command.length() < 100
                && StringUtils.startsWith(command, command() + " ")
        ) {
            return true;
        }

        return false;
    }
}
