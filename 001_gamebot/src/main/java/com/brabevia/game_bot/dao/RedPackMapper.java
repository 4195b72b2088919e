/*
 * MyBatis mapper for red pack rows keyed by uuid, holding the sender, a money String, a total
 * count, a mode and, through insertLan, a language. updateRedPack binds the old and new pack
 * Strings and returns the affected-row count. The message id is written separately for each chat.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.RedPackDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface RedPackMapper {

    int insert(@Param("userId") Long userId, @Param("uuid") String uuid, @Param("money") String money, @Param("total") Integer total, @Param("now") Long now, @Param("mode") String mode);

    /**
     * Same as insert with an extra lang parameter.
     */
    int insertLan(@Param("userId") Long userId, @Param("uuid") String uuid,
            @Param("money") String money, @Param("total") Integer total, @Param("now") Long now, @Param("mode") String mode, @Param("lang")String lang);

    RedPackDO queryByUUID(@Param("uuid") String uuid);

    /**
     * The list parameter is named uuid in Java but is bound as uuids for the SQL.
     */
    List<RedPackDO> queryByUUIDs(@Param("uuids") List<String> uuid);

    int updateRedPack(@Param("uuid") String uuid, @Param("oldPack") String oldPack, @Param("newPack") String newPack);

    List<RedPackDO> queryExpiredRedPacks(@Param("time") long time, @Param("limit") int limit);

    int updateRedPackMessageId(@Param("uuid") String uuid, @Param("chatId") Long chatId, @Param("messageId") int messageId);

    int countRedPackMessageIdIsNull(@Param("uuid") String uuid);

    int subtractRedPack(@Param("length") int length);

    /**
     * 获取用户发出的红包
     * @param userId 用户id
     * @param limit 限制
     * @return 数据
     */
    List<RedPackDO> listRedPacksById(@Param("userId") long userId, @Param("limit") int limit);
}
