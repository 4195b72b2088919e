/*
 * Contract for gomoku command handlers: a command name, text and callback matching, and no-op
 * entry points unless overridden.
 */
package com.brabevia.game_bot.gomoku;

import com.brabevia.game_bot.client.GomokuMessageSender;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface GomokuHandler {
    default void execute(Update update) {
    }

    default void executePrivate(Update update) {

    }

    default void executeCallBack(Update update) {

    }

    void registerMessageSender(GomokuMessageSender messageSender);

    void registerBotName(String botName);

    /**
     * Matches only the full "cmd@botName" form: with botName "gb", "/join@gb" matches but a bare
     * "/join" does not.
     */
    default boolean tryMatch(String botName, String text) {
        return (cmd() + "@" + botName).equals(text);
    }

    default boolean tryMatchCallBack(String botName, String callBackData) {
        return false;
    }

    String cmd();
}
