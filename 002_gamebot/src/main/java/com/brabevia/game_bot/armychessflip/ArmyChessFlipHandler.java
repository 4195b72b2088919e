/*
 * Contract for game handlers. Each handler gets a message sender and bot name through the register
 * methods, then matches and executes text updates or inline-button callbacks. Unhandled kinds
 * default to doing nothing.
 */
package com.brabevia.game_bot.armychessflip;

import com.brabevia.game_bot.client.ArmyChessFlipMessageSender;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface ArmyChessFlipHandler {
    
    default void execute(Update update) {
    }
    
    default void executeCallBack(Update update) {
    }
    
    void registerMessageSender(ArmyChessFlipMessageSender messageSender);
    
    void registerBotName(String botName);
    
    default boolean tryMatch(String botName, String text) {
        // Only the exact form "cmd@botName" matches, so a command sent without the bot mention is
        // not picked up by this default.
        return (cmd() + "@" + botName).equals(text);
    }
    
    default boolean tryMatchCallBack(String botName, String callBackData) {
        // Callbacks are ignored unless a handler overrides this.
        return false;
    }
    
    String cmd();
}
