package com.brabevia.game_bot.doudizhu.messages;

import org.telegram.telegrambots.meta.api.objects.Update;

public interface MessageHandler {


    /**
     * Exact command text to match; null marks the default handler.
     */
    String text();

    void handle(Update update);
}
