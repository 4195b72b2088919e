/*
 * Declares user records keyed by Telegram user id. It covers saving users and initialising them
 * from Telegram's User object, updating names, titles, sign status and play or win counters, and
 * reading the overall and weekly top-winner lists, each of which has its own refresh method.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.UserModel;

import java.util.List;

import lombok.NonNull;

import org.telegram.telegrambots.meta.api.objects.User;

public interface UserService {

    boolean updateCount(Long uid);

    boolean updateCountOnWin(Long userId);

    UserModel queryUser(Long userId);

    List<UserModel> getTopWinUsers();

    void refreshTopWinUsers();

    UserModel saveUser(Long userId, String firstName, String lastName, String type);

    boolean updateFirstAndLastNameAndUserName(Long userId, String firstName, String lastName, String userName);

    boolean updateSign(Long userId);

    boolean initUser(User user);

    boolean updateTitle(Long chatId, String title);

    List<UserModel> getTopWinUsersOfThisWeek();

    void refreshTopWinUsersOfThisWeek();

    List<UserModel> queryUsers(List<Long> uidList);

    boolean updateFirstAndLastName(@NonNull Long uid, String firstName, String lastName);
}
