/*
 * Contract for button handlers: a callback key, a matching test, a sender to reply through, and
 * execute.
 */
package com.brabevia.game_bot.buttons;

import com.brabevia.game_bot.client.MessageSender;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface CallBackHandler {

    void execute(Update update);

    void registerMessageSender(MessageSender sender);

    String callbackData();

    boolean tryMatch(String callbackData);
}
