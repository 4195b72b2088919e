/*
 * Handles event JSON text for the GameType it reports.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.enums.GameType;

public interface EventHandler {

    void handleEvent(String jsonData) throws Exception;

    GameType gameType();
}
