package com.brabevia.game_bot.doudizhu.dao;

import com.brabevia.game_bot.doudizhu.model.DdzScoreModel;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DdzScoreMapper {

    /**
     * Adds the user's row with the starting score unless it is there already.
     */
    int insertIgnore(@Param("userId") Long userId,
                     @Param("createTime") Long createTime);

    List<DdzScoreModel> queryByUserIds(@Param("userIds") List<Long> userIds);
}
