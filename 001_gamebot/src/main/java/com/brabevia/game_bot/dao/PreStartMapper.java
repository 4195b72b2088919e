/*
 * MyBatis mapper for pre-start rows: insert, count by time and chat, and delete by uuid.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.PreStartDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PreStartMapper {

    /**
     * The SQL reads the entity's fields through the preStart prefix.
     */
    int insert(@Param("preStart") PreStartDO preStartDO);

    int countPlayingGames(@Param("lastTime") Long lastTime, @Param("chatId") String chatId);

    int deletePreStart(@Param("uuid") String uuid);
}
