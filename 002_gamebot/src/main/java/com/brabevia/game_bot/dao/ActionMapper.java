/*
 * MyBatis mapper for one stored action per user id: read it, update its command and extra info, or
 * insert it, each bound to a mapped statement by its @Param names.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.ActionDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ActionMapper {

  ActionDO queryAction(@Param("userId") Long userId);

  /**
   * MyBatis returns the affected row count, so zero means the statement changed no row for this
   * user.
   */
  int updateCommand(
      @Param("userId") Long userId,
      @Param("command") String command,
      @Param("extraInfo") String extraInfo,
      @Param("now") Long now);

  void insert(
      @Param("userId") Long userId,
      @Param("command") String command,
      @Param("extraInfo") String extraInfo,
      @Param("now") Long now);
}
