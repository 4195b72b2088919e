/*
 * Contract for a chat activity: it is given a message sender, reports its game type, and is
 * invoked with a chat id, a message id and a game uuid.
 */
package com.brabevia.game_bot.gameactive;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.enums.GameType;

public interface Activity {

    void invoke(long chatId, Integer messageId, String uuid);

    /**
     * A string chat id is parsed to long, so a non-numeric id throws NumberFormatException.
     */
    default void invoke(String chatId, Integer messageId, String uuid) {
        invoke(Long.parseLong(chatId), messageId, uuid);
    }

    void registerMessageSender(MessageSender messageSender);

    GameType getType();
}
