/*
 * MyBatis mapper that stores three top names with a timestamp, reads recent rows up to a limit,
 * and deletes rows before an expire time.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.TopRankDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TopRankMapper {


	void insert(@Param("topOne") String topOne, @Param("topTwo") String topTwo, @Param("topThree") String topThree, @Param("now") Long now);

	List<TopRankDO> queryRecentTops(@Param("limit") int limit);

	int deleteBefore(@Param("expire") long expire);
}
