package com.brabevia.game_bot.games;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.games.context.GameCallBackContext;

import java.util.Locale;

import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * A bot command handler. command() is the key used for on/off switches, per-command whitelists and
 * ad lookups.
 */
public interface Game {
    void registerMessageSender(MessageSender messageSender);

    void execute(Update update);

    /**
     * The callback hooks do nothing by default; only games with interactive rounds need to
     * override them.
     */
    default <T> void start(Update update, GameCallBackContext<T> gameCallBackContext){}

    default <T> void handleCallBack(Update update, GameCallBackContext<T> gameCallBackContext) {}

    String command();

    default String cmdDesc(Locale locale) {
        return "";
    }

    /**
     * Defaults to false, so a game only claims free-form commands if it overrides this.
     */
    default boolean tryMatch(String command){
        return false;
    }
}
