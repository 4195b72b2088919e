/*
 * MyBatis mapper for the per-player seat rows of a Doudizhu table. A seat is inserted by game and
 * user and listed by game. Its cards, role, call status and bet score are then set one field at a
 * time by row id, and each update also takes a modify time.
 */
package com.brabevia.game_bot.doudizhu.dao;

import com.brabevia.game_bot.doudizhu.dao.entity.DdzGameItemDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DdzGameItemMapper {

    int insert(@Param("gameId") Long gameId,
               @Param("userId") Long userId,
               @Param("createTime") Long createTime);

    List<DdzGameItemDO> queryByGameId(@Param("gameId") Long gameId);

    /**
     * Removes a seat by game and user rather than by row id.
     */
    int delete(@Param("gameId") Long gameId,
               @Param("userId") Long userId);

    int updateCards(@Param("id") Long id,
                    @Param("cards") String cards,
                    @Param("modifyTime") Long modifyTime);

    int updateRole(@Param("id") Long id,
                   @Param("role") String role,
                   @Param("modifyTime") Long modifyTime);

    int updateCallStatus(@Param("id") Long id,
                         @Param("callStatus") String callStatus,
                         @Param("modifyTime") Long modifyTime);

    int updateBetScore(@Param("id") Long id,
                       @Param("betScore") int betScore,
                       @Param("modifyTime") Long modifyTime);
}
