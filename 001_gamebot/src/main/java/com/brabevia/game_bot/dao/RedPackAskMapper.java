/*
 * MyBatis mapper for red pack ask rows that link a user id to a red pack uuid, with a timestamp.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.RedPackAskDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RedPackAskMapper {

    int insert(@Param("userId") Long userId, @Param("redPack") String redPack, @Param("uuid") String uuid, @Param("now") Long now);

    /**
     * 统计用户对指定红包的领取记录数
     * @param userId 用户id
     * @param uuid uuid
     * @return 数量
     */
    int count(@Param("userId") Long userId, @Param("uuid") String uuid);

    /**
     * Lists every ask row for one red pack uuid; an unmatched uuid gives an empty list.
     */
    List<RedPackAskDO> queryByUuid(@Param("uuid") String uuid);

    List<RedPackAskDO> listRedPackAsksById(@Param("userId") long userId, @Param("limit") int limit);
}
