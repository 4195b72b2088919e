/*
 * MyBatis mapper for user rows. It covers lookup by id or by id list, inserts, name and title
 * updates, sign time, win and play counters, and ranking and name-search queries. Insert and
 * update methods return affected-row counts.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.UserDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface UserMapper {

    /**
     * Returns null when the user id has no row.
     */
    UserDO queryUser(@Param("userId") Long userId);

    List<UserDO> queryUsers(@Param("userIds") List<Long> userIds);

    int updateSign(@Param("userId") Long userId, @Param("lastSign") Long lastSign);

    int insert(@Param("userId") Long userId, @Param("userName") String userName, @Param("firstName") String firstName, @Param("lastName") String lastName, @Param("nowTime") Long nowTime);

    /**
     * Takes the same parameters as insert; the two differ only in their mapped SQL.
     */
    int insertV2(@Param("userId") Long userId, @Param("userName") String userName, @Param("firstName") String firstName, @Param("lastName") String lastName, @Param("nowTime") Long nowTime);

    int updateTitle(@Param("userId") Long userId, @Param("title") String title);

    int updateBase64Title(@Param("userId")Long userId, @Param("title") String title);

    int updateCountOnWin(@Param("userId") Long userId);

    int updateCount(@Param("userId") Long userId);

    /**
     * @param limit 限制
     * @param excludeUserIds 排除用户id
     * @return 结果
     */
    List<UserDO> queryTopWinUsers(@Param("limit") int limit, @Param("excludeUserIds") List<Long> excludeUserIds);

    /**
     * @param limit 限制
     * @param excludeUserIds 排除用户id
     * @param startTime 时间开始
     * @return 结果
     */
    List<UserDO> queryTopWinUsersOfThisWeek(@Param("limit") int limit, @Param("excludeUserIds") List<Long> excludeUserIds, @Param("startTime") long startTime);

    int updateFirstAndLastName(@Param("userId")Long userId, @Param("firstName") String firstName, @Param("lastName") String lastName);

    int updateFirstAndLastNameAndUserName(@Param("userId") Long userId, @Param("firstName") String firstName, @Param("lastName") String lastName, @Param("userName") String userName);

    /**
     * The Java parameter word is bound as prefix for the SQL.
     */
    List<UserDO> queryUserByPrefix(@Param("prefix") String word, @Param("limit") int limit);

    List<UserDO> queryUserLastByPrefix(@Param("prefix") String word, @Param("limit") int limit);

    /**
     * Takes the user name both as given and as a separate base64UserName String. Returns null when
     * no row matches, and MyBatis throws when several rows do.
     */
    Long queryUserIdByUserName(@Param("userName") String userName, @Param("base64UserName") String base64UserName);
}
