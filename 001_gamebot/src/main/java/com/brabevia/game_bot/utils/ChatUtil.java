/*
 * Classifies a chat type string by exact, case-sensitive match, and null gives false for both
 * checks.
 */
package com.brabevia.game_bot.utils;

public class ChatUtil {

    public static boolean isGroupChat(String chatType) {
        return ("group".equals(chatType) || "supergroup".equals(chatType));
    }

    public static boolean isPrivateChat(String chatType) {
        return "private".equals(chatType);
    }
    


}
