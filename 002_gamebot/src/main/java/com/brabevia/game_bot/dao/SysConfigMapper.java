/*
 * Reads and writes configuration values by a string key, with separate updateValue and saveValue
 * statements that both return an int.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.SysConfigDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysConfigMapper {
    SysConfigDO queryByKey(@Param("key") String key);

    int updateValue(@Param("key") String key, @Param("value") String value);

    int saveValue(@Param("key") String key, @Param("value") String value);
}
