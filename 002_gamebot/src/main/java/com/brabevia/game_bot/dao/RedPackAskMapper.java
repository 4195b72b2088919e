/*
 * Inserts, counts and lists red pack ask records by uuid, with count also filtering on user id.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.RedPackAskDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RedPackAskMapper {
    /**
     * The Java parameter is named id, but the statement sees it as userId.
     */
    int insert(@Param("userId") Long id, @Param("redPack") String redPack, @Param("uuid") String uuid, @Param("now") Long now);

    int count(@Param("userId") Long userId, @Param("uuid") String uuid);

    List<RedPackAskDO> queryByUuid(@Param("uuid") String uuid);
}
