package com.brabevia.game_bot.doudizhu.dao;

import com.brabevia.game_bot.doudizhu.dao.entity.DdzGameDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DdzGameMapper {

    /**
     * Fills the generated id into the given row.
     */
    int insert(DdzGameDO game);

    DdzGameDO queryById(@Param("id") Long id);

    /**
     * The latest table in this chat that the user created, in the given status.
     */
    DdzGameDO queryByUserId(@Param("userId") Long userId,
                            @Param("chatId") Long chatId,
                            @Param("status") String status);

    /**
     * The latest table in this chat where the user holds a seat, in the given status.
     */
    DdzGameDO queryByPlayerUserId(@Param("userId") Long userId,
                                  @Param("chatId") Long chatId,
                                  @Param("status") String status);

    int updateStatus(@Param("id") Long id,
                     @Param("status") String status,
                     @Param("modifyTime") Long modifyTime);

    int updateExtraInfo(@Param("id") Long id,
                        @Param("extraInfo") String extraInfo,
                        @Param("modifyTime") Long modifyTime);

    /**
     * At most batchSize tables in a status, last changed before timeSpot.
     */
    List<DdzGameDO> queryGamesByStatusAndTime(@Param("status") String status,
                                              @Param("timeSpot") Long timeSpot,
                                              @Param("batchSize") int batchSize);
}
