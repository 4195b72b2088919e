/*
 * MyBatis mapper that inserts a PreOrderDO passed whole and reads one back by numeric id.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.PreOrderDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PreOrderMapper {

  void insert(PreOrderDO preOrder);

  PreOrderDO queryById(@Param("id") Long id);
}
