package com.brabevia.game_bot.models;

import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.Locale;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * A user with names already readable. account and userLocale may be unset, and the getters below
 * supply fallbacks.
 */
@Data
public class UserModel {

    private Long id;

    /**
     * Telegram 用户Id
     */
    private Long userId;

    private Long createTime;

    private Long modifyTime;

    /**
     * 上次签到时间（毫秒）
     */
    private Long lastSign;

    /**
     * 自定义头衔
     */
    private String title;

    /**
     * Telegram 用户名，不带 @
     */
    private String username;

    private String firstName;

    private String lastName;

    /**
     * 游戏总局数
     */
    private Long totalCount;

    /**
     * 获胜局数
     */
    private Long winCount;

    /**
     * 账户，可能为空
     */
    private AccountModel account;

    /**
     * 用户语言，可能为空
     */
    private Locale userLocale;

    /**
     * A user who never signed reads as 0, so the first sign is always allowed.
     */
    public long getLastSign() {
        return lastSign == null ? 0L : lastSign;
    }

    /**
     * Same value as getUsername, under the spelling Telegram's User uses.
     */
    public String getUserName() {
        return username;
    }

    /**
     * The username, or the given fallback when there is none.
     */
    public String getUserName(String fallback) {
        // Blank, not only null, falls back, so an empty username counts as none.
        return StringUtils.isBlank(username) ? fallback : username;
    }

    /**
     * First and last name joined by a space; a missing part is left out, so "Tom" and null give
     * "Tom".
     */
    public String buildFullName() {
        // Both parts missing give an empty string, never null. The outer trim drops the joining
        // space.
        return StringUtils.trim(StringUtils.trimToEmpty(firstName) + " " + StringUtils.trimToEmpty(lastName));
    }

    /**
     * Escaped full name wrapped in a mention link of this user, for html messages.
     */
    public String buildHtmlFullName() {
        // The Telegram userId goes in the link, not the row id. Only the name is escaped, since
        // the id is a number.
        return "<a href=\"tg://user?id=" + userId + "\">" + TgHtmlUtil.htmlEscape(buildFullName()) + "</a>";
    }

    /**
     * The name to put after an "@" (callers add the "@"): the username when there is one, else
     * the full name.
     */
    public String getAtUserName() {
        return StringUtils.isBlank(username) ? buildFullName() : username;
    }

    /**
     * "@username" when the user has a username, else the given fallback as is, e.g. "" so that a
     * blank result means "no username set".
     */
    public String getAtUserName(String fallback) {
        return StringUtils.isBlank(username) ? fallback : "@" + username;
    }

    /**
     * The language of this user, or the default one when none was set on this model.
     */
    public Locale getUserLocale() {
        return userLocale == null ? LocaleUtil.getDefault() : userLocale;
    }

    /**
     * One line of the win ranking (html): the escaped name, linked to the user's t.me page when
     * withLink is set and the user has a username, then the win count.
     */
    public String buildShenLine(boolean withLink) {
        String fullName = TgHtmlUtil.htmlEscape(buildFullName());
        String name;
        if (withLink && StringUtils.isNotBlank(username)) {
            name = "<a href=\"https://t.me/" + username + "\">" + fullName + "</a>";
        } else {
            name = fullName;
        }
        // A null win count shows as 0, e.g. "Tom ｜ 🏆 0".
        long wins = winCount == null ? 0L : winCount;
        return name + " ｜ 🏆 " + wins;
    }
}
