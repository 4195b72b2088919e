/*
 * Answers the start command in private chats only, with a welcome text in the user's language and
 * a button that opens the add-to-group link for this bot. The user's stored profile supplies the
 * name and @-name placed in the text.
 */
package com.brabevia.game_bot.doudizhu.command.impl;

import com.brabevia.game_bot.doudizhu.command.CommandHandler;
import com.brabevia.game_bot.doudizhu.utils.ButtonFactory;
import com.brabevia.game_bot.i18n.DdzLanCode;
import com.brabevia.game_bot.models.UserModel;
import com.brabevia.game_bot.utils.LinkUtil;
import com.brabevia.game_bot.utils.MarkdownV2EscapeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;

@Component
public class StartCommandHandler extends BaseCommandHandler implements CommandHandler {
    /**
     * Returning false makes the dispatcher ignore this command in groups.
     */
    @Override
    public boolean acceptGroup() {
        return false;
    }

    @Override
    public void handlePrivate(Update update) {
        User from = update.getMessage().getFrom();
        UserModel userModel = userService.queryUser(from.getId());
        Locale userLan = sysConfigService.getUserLanDefault(from.getId());
        String atUserName = userModel.getAtUserName();
        // The full name is escaped because the text is sent with MarkdownV2 parsing, where
        // characters such as '_' or '*' would otherwise be read as formatting.
        String fullName = MarkdownV2EscapeUtil.escapeMarkdown(userModel.buildFullName());
        // The chat id is the user's own id, which in Telegram addresses the private chat with that
        // user.
        SendMessage sendMessage = SendMessage.builder()
            .chatId(from.getId())
            .text(DdzLanCode.DDZ_WELCOME.stringify(userLan, fullName, atUserName))
            .parseMode("MarkDownV2")
            .replyMarkup(buildCommonKeyBord(userLan))
            .disableWebPagePreview(disablePreview)
            .build();
        ddzMessageSender.send(sendMessage);
    }

    protected InlineKeyboardMarkup buildCommonKeyBord(Locale locale) {
        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rowsInline = new ArrayList<>();
        // A single row holding one URL button, whose link is built from the configured bot
        // username.
        rowsInline.add(ButtonFactory.urlList(DdzLanCode.ADD_ME_TO_GROUP.stringify(locale), LinkUtil.addToGroupLink(botUsername)));
        inlineKeyboardMarkup.setKeyboard(rowsInline);
        return inlineKeyboardMarkup;
    }

    @Override
    public String command() {
        return "/start";
    }
}
