package com.brabevia.game_bot.utils;

import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Links and link texts shared by the board-game bots. The promotion link is the main bot's
 * "ad_link" setting, which Spring hands to this component at start.
 */
@Component
public class LinkUtil {

    /**
     * Static so the static helpers can read it, volatile so the value set at start is seen by
     * every thread. Never null.
     */
    private static volatile String globalAdLink = "";

    /**
     * Spring calls this setter on the bean even though the field is static; a missing ad_link
     * gives an empty link and so no ad.
     */
    @Value("${ad_link:}")
    public void setGlobalAdLink(String adLink) {
        LinkUtil.globalAdLink = StringUtils.defaultString(adLink);
    }

    /**
     * An HTML link; the text is HTML-escaped and the url attribute-escaped, e.g. ("Tom &
     * Jerry", "https://t.me/tom") gives {@code <a href="https://t.me/tom">Tom &amp; Jerry</a>}.
     */
    public static String wrapLink(String text, String url) {
        // '&' is replaced first, or the '&' of the entities added after it would be escaped a
        // second time.
        String safeUrl = StringUtils.defaultString(url).replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
        return "<a href=\"" + safeUrl + "\">" + TgHtmlUtil.htmlEscape(StringUtils.defaultString(text)) + "</a>";
    }

    /**
     * The link that opens Telegram's "add to group" picker for the bot, e.g.
     * "https://t.me/my_bot?startgroup=true".
     */
    public static String addToGroupLink(String botUsername) {
        // Surrounding spaces and one leading '@' are dropped, so "@my_bot " and "my_bot" give the
        // same link.
        String userName = StringUtils.removeStart(StringUtils.trimToEmpty(botUsername), "@");
        return TgHtmlUtil.wrapWithJoinUrl("https://t.me/" + userName);
    }

    /**
     * The promotion line (HTML) shown under board-game captions, in the default language.
     */
    public static String getGlobalAd() {
        return getGlobalAd(LocaleUtil.getDefault());
    }

    /**
     * The promotion line (HTML) in the locale's language: the main bot's ad text around the
     * configured ad link. Empty when no ad link is configured.
     */
    public static String getGlobalAd(Locale locale) {
        if (StringUtils.isBlank(globalAdLink)) {
            return "";
        }
        // A null locale falls back to the default language.
        Locale realLocale = locale == null ? LocaleUtil.getDefault() : locale;
        // The AD_PROMOTION message must hold exactly one %s, which receives the link.
        return String.format(I18nUtils.getMessage(LanCode.AD_PROMOTION, realLocale), globalAdLink);
    }

    /**
     * The plain-text greeting a board-game bot posts when it is added to a group.
     */
    public static String globalWelcome(String botName) {
        return "🎉 感谢邀请 " + botName + " 加入本群！\n"
                + "🎮 发送命令菜单中的指令即可开始游戏，祝大家玩得开心！";
    }
}
