/*
 * Persists game records identified by a uuid string. insert or insertExtra creates one, the update
 * methods change status, extra info and participant count, and the query methods select by uuid or
 * by time for expiry and counting. Most updates carry both the new and the old value plus a now
 * timestamp.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.GameDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface GameMapper {
    int insert(@Param("userId") Long userId, @Param("type") String type, @Param("uuid") String uuid,
               @Param("status") String status, @Param("createTime") Long createTime, @Param("chatId") Long chatId, @Param("messageId") Integer messageId);

    /**
     * Takes the same arguments as insert with an added extraInfo string between createTime and
     * chatId; MyBatis binds by name, so this order matters only to Java callers.
     */
    int insertExtra(@Param("userId") Long userId, @Param("type") String type, @Param("uuid") String uuid,
                    @Param("status") String status, @Param("createTime") Long createTime, @Param("extraInfo") String extraInfo, @Param("chatId") Long chatId, @Param("messageId") Integer messageId);

    GameDO queryByUuid(@Param("uuid") String uuid);

    int updateStatus(@Param("uuid") String uuid, @Param("newStatus") String newStatus, @Param("oldStatus") String oldStatus,
                     @Param("now") Long now);

    int updateExtraInfo(@Param("uuid") String uuid, @Param("newExtraInfo") String newExtraInfo, @Param("oldExtraInfo") String oldExtraInfo,
                        @Param("now") Long now);

    int updateStatusAndParticipants(@Param("uuid") String uuid, @Param("newStatus") String newStatus, @Param("oldStatus") String oldStatus,
                                    @Param("newParticipants") int newParticipants, @Param("oldParticipants") int oldParticipants, @Param("now") Long now);

    int updateParticipant(@Param("uuid") String uuid, @Param("newParticipants") int newParticipants, @Param("oldParticipants") int oldParticipants,
                          @Param("now") Long now);

    /**
     * endGame and markDeleted take now as a primitive long, unlike the boxed Long in the update
     * methods, so callers cannot pass null here.
     */
    int endGame(@Param("uuid") String uuid, @Param("finalStatus") String finalStatus, @Param("now") long now);

    int markDeleted(@Param("uuid") String uuid, @Param("now") long now);

    int countPlayingGames(@Param("lastTime") long lastTime, @Param("chatId") Long chatId);

    List<GameDO> queryExpiredNotFinishedGames(@Param("timepoint") long timepoint);

    List<GameDO> queryExpiredFinishedGames(@Param("timepoint") long timepoint, @Param("limit") int limit);
}
