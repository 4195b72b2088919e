/*
 * MyBatis mapper that reads one attachment row by id and inserts an AttachDO passed whole, without
 * @Param names.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.AttachDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AttachMapper {

  AttachDO queryAttach(@Param("id") Long id);

  void insert(AttachDO attach);
}
