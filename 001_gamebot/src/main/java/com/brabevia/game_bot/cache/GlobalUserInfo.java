package com.brabevia.game_bot.cache;

import lombok.Data;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * A Telegram user as last seen by the bot, with the time (epoch milliseconds) it was seen.
 */
@Data
public class GlobalUserInfo {

    private User user;

    private Long lastCallTime;

    /**
     * lastCallTime is in epoch milliseconds. The given User is stored as is, not copied.
     */
    public static GlobalUserInfo of(User user, long lastCallTime) {
        GlobalUserInfo info = new GlobalUserInfo();
        info.setUser(user);
        info.setLastCallTime(lastCallTime);
        return info;
    }
}
