/*
 * Answers /help with the localized HELP_INSTRUCTION text. It is sent in MarkdownV2 parse mode with
 * link previews off and through RetryUtil. Every chat type is accepted and isGameOnPlaying is
 * always false. The language is looked up from both the sender's user id and the chat id.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.BaseGame;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.i18n.I18nUtils;
import com.brabevia.game_bot.i18n.LanCode;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class HelpCommand extends BaseGame implements Game {

    @Override
    protected boolean accept(String chatType) {
        return true;
    }

    @Override
    protected boolean isGameOnPlaying(Long chatId) {
        return false;
    }

    /**
     * Left empty so no header settings are applied here; extraProcess sets the parse mode and
     * preview flag itself.
     */
    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {
        Message message = update.getMessage();

        Long chatId = message.getChat().getId();

        User user = message.getFrom();
        Long initiateUserId = user.getId();

        // Both ids go to getLang, so the choice between the user's and the chat's language is made
        // in sysConfigService.
        Locale lang = sysConfigService.getLang(initiateUserId, chatId);

        responseMsg.setText(I18nUtils.getMessage(LanCode.HELP_INSTRUCTION, lang));

        // Because the text is parsed as Telegram MarkdownV2, reserved characters in the localized
        // help message must be escaped or sending can fail.
        responseMsg.setParseMode("MarkDownV2");
        responseMsg.setDisableWebPagePreview(true);

        // Sent with RetryUtil.executeWithRetry using 3 and 2000 as the retry arguments.
        RetryUtil.executeWithRetry(() -> sender.send(responseMsg), 3, 2000);
    }

    @Override
    public String command() {
        return "/help";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "帮助说明";
    }

    @Override
    public boolean tryMatch(String command) {
        // Matches only "/help" followed by a space, case-sensitively. A bare "/help" matches only
        // if the caller appended a space.
        return StringUtils.startsWith(command, command() + " ");
    }
}
