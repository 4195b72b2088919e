/*
 * Contract for reversi bot handlers. Command text is matched by default as cmd() plus "@" plus the
 * bot name, for example "/re_hb@x" for bot "x". Callback matching and both execute hooks do
 * nothing unless overridden.
 */
package com.brabevia.game_bot.reversi;

import com.brabevia.game_bot.client.ReversiMessageSender;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface ReversiHandler {
    default void execute(Update update) {
    }

    default void executeCallBack(Update update) {
    }

    void registerMessageSender(ReversiMessageSender messageSender);

    void registerBotName(String botName);

    default boolean tryMatch(String botName, String text) {
        return (cmd() + "@" + botName).equals(text);
    }

    default boolean tryMatchCallBack(String botName, String callBackData) {
        return false;
    }

    String cmd();
}
