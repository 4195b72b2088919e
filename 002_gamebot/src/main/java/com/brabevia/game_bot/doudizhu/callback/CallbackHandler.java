/*
 * Contract for a callback handler: its type key, the payload class T, and a handle method taking
 * the Telegram update plus a payload of that class.
 */
package com.brabevia.game_bot.doudizhu.callback;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface CallbackHandler<T> {

    String type();

    Class<T>getDataType();

    void handle(Update update, T data);
}
