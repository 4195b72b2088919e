/*
 * Handles the /chatId command by replying with an id: the sender's user id in a private chat,
 * otherwise the id of the chat itself. The overrides make accept return true for every chat type,
 * make isGameOnPlaying always false, and turn off link previews in the header. The reply is then
 * built and sent in extraProcess.
 */
package com.brabevia.game_bot.games.nongame;

import com.brabevia.game_bot.games.BaseGame;
import com.brabevia.game_bot.games.Game;
import com.brabevia.game_bot.utils.ChatUtil;
import com.brabevia.game_bot.utils.RetryUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Chat;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.User;

@Component
public class ChatIdCommand extends BaseGame implements Game {

    @Override
    protected boolean accept(String chatType) {
        return true;
    }

    @Override
    protected boolean isGameOnPlaying(Long chatId) {
        return false;
    }

    @Override
    protected void setHeaderInfo(SendMessage responseMsg, Locale locale) {

        responseMsg.setDisableWebPagePreview(true);
    }

    @Override
    protected void extraProcess(SendMessage responseMsg, Update update) {

        Message message = update.getMessage();
        Chat chat = message.getChat();
        String type = chat.getType();

        // ChatUtil decides privacy from the chat type string. In a private chat the user who sent
        // the message is reported; every other type reports chat.getId().
        if (ChatUtil.isPrivateChat(type)) {

            User user = message.getFrom();
            responseMsg.setText(user.getId().toString());
        } else {

            Long chatId = chat.getId();
            responseMsg.setText(chatId.toString());
        }

        // Sending goes through RetryUtil.executeWithRetry with 3 and 2000 as its retry arguments
        // rather than a plain sender.send call.
        RetryUtil.executeWithRetry(() -> sender.send(responseMsg), 3, 2000);
    }

    @Override
    public String command() {
        return "/chatId";
    }

    @Override
    public String cmdDesc(Locale locale) {
        return "查看id";
    }

    @Override
    public boolean tryMatch(String command) {
        // Matches only text that starts with "/chatId" followed by a space, case-sensitively. A
        // bare "/chatId" with nothing after it matches only if the caller has already appended a
        // space.
        return StringUtils.startsWith(command, command() + " ");
    }
}
