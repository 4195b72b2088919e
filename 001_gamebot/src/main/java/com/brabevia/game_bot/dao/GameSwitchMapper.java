/*
 * MyBatis mapper that reads a switch row by type and inserts one with its switchOn value stored as
 * a String.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.GameSwitchDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface GameSwitchMapper {

    GameSwitchDO queryByType(@Param("type") String type);

    int insert(@Param("type") String type, @Param("switchOn") String switchOn);

}
