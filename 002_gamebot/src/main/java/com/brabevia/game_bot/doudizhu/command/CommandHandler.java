/*
 * Contract for a slash command: its text, group and private entry points, and per-chat-type
 * opt-outs that default to accepting both.
 */
package com.brabevia.game_bot.doudizhu.command;

import org.telegram.telegrambots.meta.api.objects.Update;

/**
 * 命令处理器
 */
public interface CommandHandler {
    String command();

    void handleGroup(Update update);

    void handlePrivate(Update update);

    default boolean acceptPrivate() {
        return true;
    }

    default boolean acceptGroup() {
        return true;
    }
}
