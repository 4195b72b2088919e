/*
 * Declares user operations: saving and initialising users from a Telegram User or from an id and
 * names, and play and win counters. It also covers name and title updates, lookups by ids or
 * prefix, and top-winner lists for all time, the month and the week, each with its refresh call.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.UserModel;

import java.util.List;

import lombok.NonNull;

import org.telegram.telegrambots.meta.api.objects.User;

/**
 * @description 用户相关
 */
public interface UserService {
    boolean updateCount(Long userId);

    boolean updateCountOnWin(Long userId);

    UserModel queryUser(Long userId);

    List<UserModel> getTopWinUsers();

    void refreshTopWinUsers();

    void refreshTopWinUsersOfThisMonth();

    UserModel saveUser(Long userId, String firstName, String lastName, String userName);

    boolean updateFirstAndLastNameAndUserName(Long userId, String firstName, String lastName, String userName);

    boolean updateSign(Long userId);

    /**
     * Takes the library's Telegram User object instead of separate id and name fields.
     */
    boolean initUser(User user);

    boolean updateTitle(Long userId, String title);

    List<UserModel> getTopWinUsersOfThisWeek();

    void refreshTopWinUsersOfThisWeek();

    List<UserModel> queryUsers(List<Long> userIds);

    boolean updateFirstAndLastName(@NonNull Long userId, String firstName, String lastName);

    List<UserModel> queryUserByPrefix(String user);
}
