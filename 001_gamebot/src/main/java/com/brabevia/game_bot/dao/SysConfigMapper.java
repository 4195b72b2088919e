/*
 * MyBatis mapper for key-value config rows: read, save, update and delete by key, and list by key
 * prefix or suffix.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.SysConfigDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysConfigMapper {

    SysConfigDO queryByKey(@Param("key") String key);

    int updateValue(@Param("key") String key, @Param("value") String value);

    /**
     * Binds the previously read value next to the new one; the affected-row count shows whether
     * the update applied.
     */
    int updateValue2(@Param("key")String key, @Param("newValue") String newValue, @Param("oldValue") String oldValue);

    int saveValue(@Param("key") String key, @Param("value") String value);

    int deleteValue(@Param("key") String key);

    List<SysConfigDO> listSuffix(@Param("suffix") String suffix);

    List<SysConfigDO> listPrefix(@Param("prefix") String prefix);
}
