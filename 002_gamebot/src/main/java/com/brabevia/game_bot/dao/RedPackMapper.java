/*
 * Manages red pack rows keyed by uuid: insert creates one with money and total, updateRedPack
 * replaces the stored pack string given its old and new value, and the message id methods attach
 * and check the chat message.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.RedPackDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RedPackMapper {
    /**
     * The id parameter is bound under the name userId.
     */
    int insert(@Param("userId") Long id, @Param("uuid") String uuid, @Param("money") String money, @Param("total") Integer total, @Param("now") Long now);

    RedPackDO queryByUUID(@Param("uuid") String uuid);

    int updateRedPack(@Param("uuid") String uuid, @Param("oldPack") String oldPack, @Param("newPack") String newPack);

    List<RedPackDO> queryExpiredRedPacks(@Param("time") long time, @Param("limit") int limit);

    int updateRedPackMessageId(@Param("uuid") String uuid, @Param("chatId") Long chatId, @Param("messageId") int messageId);

    int countRedPackMessageIdIsNull(@Param("uuid") String uuid);
}
