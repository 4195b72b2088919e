/*
 * MyBatis mapper that looks up a single ad row by its type String.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.AdDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AdMapper {

    AdDO queryByType(@Param("type") String type);
}
