/*
 * Answers "/start" in a private chat with a welcome text and a single link button that adds the
 * bot to a group. The language comes from the user's stored setting, and falls back to the
 * language code of the user's Telegram client. The reply is sent in MarkdownV2.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.constants.ButtonMsg;
import com.brabevia.game_bot.games.PrivateOnlyGame;
import com.brabevia.game_bot.games.context.GameCallBackContext;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.LocaleUtil;
import com.brabevia.game_bot.utils.MarkdownV2EscapeUtil;
import com.brabevia.game_bot.utils.TgHtmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class WelcomeCommand extends PrivateOnlyGame {

    /**
     * The bot address from configuration, wrapped by TgHtmlUtil.wrapWithJoinUrl to form the
     * add-to-group link.
     */
    @Value("${bot_url}")
    private String botUrl;

    @Override
    protected void extraProcess(SendMessage responseMsg,Update update) {

        User from = update.getMessage().getFrom();
        Long userId = from.getId();
        // Defaults to an empty string, so a user without a username doesn't put null into the
        // template.
        String userName = StringUtils.defaultString(from.getUserName());

        // A stored preference wins; only when none exists is the Telegram client's language code
        // converted with LocaleUtil.
        Locale userLan = this.sysConfigService.getUserLan(userId);
        if (userLan == null){
            String languageCode = from.getLanguageCode();
            userLan = LocaleUtil.fromLanCode(languageCode);
        }
        String firstName = StringUtils.defaultString(from.getFirstName());
        String lastName = StringUtils.defaultString(from.getLastName());
        // The template gets the first and last name joined with no separator and escaped for
        // MarkdownV2, then the username.
        responseMsg.setText(String.format(I18nUtils.getMessage(LanCode.WELCOME,userLan), MarkdownV2EscapeUtil.escapeMarkdown(firstName+""+lastName),userName));
        responseMsg.setReplyMarkup(buildCommonKeyBord(userLan));
        // Parse mode MarkdownV2 matches the escaping applied to the name.
        responseMsg.setParseMode("MarkDownV2");
        responseMsg.setDisableWebPagePreview(disableWebPreview);
        sender.send(responseMsg);
    }


    protected InlineKeyboardMarkup buildCommonKeyBord(Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // One link button, whose label is the button's format string filled with the localized
        // "add me to group" text.
        rowsInline.add(createLinkButtonRow(
                ButtonMsg.JOIN_BOT_IN.generatePurePair(String.format(ButtonMsg.JOIN_BOT_IN.getName(),I18nUtils.getMessage(LanCode.ADD_ME_TO_GROUP,locale)), TgHtmlUtil.wrapWithJoinUrl(botUrl))
        ));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    /**
     * Adds nothing to the inherited callback handling; it only delegates to super.
     */
    @Override
    public void handleCallBack(Update update, GameCallBackContext gameCallBackContext) {
        super.handleCallBack(update, gameCallBackContext);
    }

    @Override
    public String command() {
        return "/start";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return I18nUtils.getMessage(LanCode.START_COMMAND,locale);
    }
}
