/*
 * Player roles, farmer or landlord, each carrying an emoji from getEmoji.
 */
package com.brabevia.game_bot.doudizhu.enums;

public enum DdzRole {
    FARMER("🌾"), LANDLORD("👑");

    private String emoji;
    DdzRole(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
