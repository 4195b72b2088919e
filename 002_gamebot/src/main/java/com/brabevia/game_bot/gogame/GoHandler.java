/*
 * Contract for Go command handlers: execute and executeCallBack do nothing unless overridden, and
 * callback matching is off by default.
 */
package com.brabevia.game_bot.gogame;

import com.brabevia.game_bot.client.GoMessageSender;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface GoHandler {
    default void execute(Update update) {
        // do nothing
    }

    default void executeCallBack(Update update) {
        // do nothing
    }

    void registerMessageSender(GoMessageSender sender);

    void registerBotName(String botName);

    /**
     * Matches only the exact text cmd() + "@" + botName; a bare command without the bot name does
     * not match.
     */
    default boolean tryMatch(String botName, String text) {
        return (cmd() + "@" + botName).equals(text);
    }

    default boolean tryMatchCallBack(String botName, String callBackData) {
        return false;
    }

    String cmd();
}
