/*
 * Reads and updates user rows by user id, covering sign time, title, names, win counters and
 * top-win rankings. The ranking queries take a limit and a list of user ids to exclude, and the
 * weekly one adds a start time.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.UserDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface UserMapper {
    UserDO queryUser(@Param("userId") Long userId);

    List<UserDO> queryUsers(@Param("userIds") List<Long> userIds);

    int updateSign(@Param("userId") Long userId, @Param("lastSign") Long lastSign);

    int insert(@Param("userId") Long userId, @Param("userName") String userName, @Param("firstName") String firstName, @Param("lastName") String lastName, @Param("nowTime") Long nowTime);

    /**
     * Has the same parameters as insert; the two differ only in which mapped statement they bind
     * to.
     */
    int insertV2(@Param("userId") Long userId, @Param("userName") String userName, @Param("firstName") String firstName, @Param("lastName") String lastName, @Param("nowTime") Long nowTime);

    int updateTitle(@Param("userId") Long userId, @Param("title") String title);

    int updateCountOnWin(@Param("userId") Long userId);

    int updateCount(@Param("userId") Long userId);

    /**
     * MyBatis passes excludeUserIds to the statement under that name, so an empty or null list
     * reaches the SQL as given.
     */
    List<UserDO> queryTopWinUsers(@Param("limit") int limit, @Param("excludeUserIds") List<Long> excludeUserIds);

    List<UserDO> queryTopWinUsersOfThisWeek(@Param("limit") int limit, @Param("excludeUserIds") List<Long> excludeUserIds, @Param("startTime") long startTime);

    int updateFirstAndLastName(@Param("userId") Long userId, @Param("firstName") String firstName, @Param("lastName") String lastName);

    int updateFirstAndLastNameAndUserName(@Param("userId") Long userId, @Param("firstName") String firstName, @Param("lastName") String lastName, @Param("userName") String userName);

}
