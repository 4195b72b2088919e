/*
 * Registered as a Spring component; text() returns null and handle() does nothing with the
 * incoming Telegram update.
 */
package com.brabevia.game_bot.doudizhu.messages.impl;

import com.brabevia.game_bot.doudizhu.messages.MessageHandler;

import org.springframework.stereotype.Component;
import org.telegram.telegrambots.meta.api.objects.Update;

@Component
public class DefaultMessageHandler implements MessageHandler {

    @Override
    public String text() {
        return null;
    }

    @Override
    public void handle(Update update) {

    }
}
