package com.brabevia.game_bot.models;

import lombok.Data;
import org.telegram.telegrambots.meta.api.objects.User;

/**
 * A Telegram account found by its username.
 */
@Data
public class UserInfoModel {

    private Long id;

    private String firstName;

    private String lastName;

    /**
     * 用户名，不带 @
     */
    private String username;

    /**
     * 是否机器人
     */
    private Boolean bot;

    /**
     * A person's account: it has a positive id (groups and channels have negative ones) and is not
     * a bot.
     */
    public boolean isNormalUser() {
        // Boolean.TRUE.equals treats a null bot flag as a person rather than a bot.
        return id != null && id > 0 && !Boolean.TRUE.equals(bot);
    }

    /**
     * The same account as a Telegram User, as the bot's updates carry it.
     */
    public User transferUser() {
        User user = new User();
        user.setId(id);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setUserName(username);
        // A null bot flag becomes false here too, so the User agrees with isNormalUser.
        user.setIsBot(Boolean.TRUE.equals(bot));
        return user;
    }
}
