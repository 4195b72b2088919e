/*
 * Tracks pending commands by user id. initCommand sets one, queryAction reads it, handleAction
 * processes an incoming message and clearCommand removes it.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.client.MessageSender;
import com.brabevia.game_bot.models.action.ActionEnum;
import com.brabevia.game_bot.models.action.ActionModel;

public interface ActionService {

    void initCommand(Long userId, ActionEnum command, String extra);

    /**
     * Passes an empty extra string for commands that carry no extra data.
     */
    default void initCommand(Long userId, ActionEnum command) {
        initCommand(userId, command, "");
    }

    ActionModel queryAction(Long userId);

    void clearCommand(Long userId);

    void registerMessageSender(MessageSender messageSender);

    void handleAction(Long userId, String message);
}
