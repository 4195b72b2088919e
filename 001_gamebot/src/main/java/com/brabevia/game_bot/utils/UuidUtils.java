package com.brabevia.game_bot.utils;

import java.util.UUID;

public class UuidUtils {

    /**
     * A random UUID as 32 lowercase hex digits without dashes. It travels inside callback data
     * ("cmd^uuid^value"), which Telegram limits to 64 bytes, so the short form leaves room for the
     * command and the value.
     */
    public static String generateUUID() {
        // UUID.toString gives 36 characters with four dashes; removing them leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
