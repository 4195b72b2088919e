/*
 * MyBatis mapper for game rows keyed by uuid and tied to a user, chat, message id and language.
 * The status, extra-info and participant updates take old and new values plus a now timestamp.
 * They return the affected-row count, so callers can tell from it whether the row was changed. The
 * expiry queries take a time point, and queryExpiredFinishedGames, unlike
 * queryExpiredNotFinishedGames, is capped by a limit.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.GameDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface GameMapper {

    int insert(@Param("userId") Long userId, @Param("type") String type, @Param("uuid") String uuid, @Param("status") String status, @Param("createTime") Long createTime, @Param("chatId") Long chatId, @Param("messageId") Integer messageId, @Param("lang") String lang);

    /**
     * Binds the same columns as insert plus an extraInfo String.
     */
    int insertExtra(@Param("userId") Long userId, @Param("type") String type, @Param("uuid") String uuid,
            @Param("status") String status, @Param("createTime") Long createTime, @Param("extraInfo") String extraInfo, @Param("chatId") Long chatId, @Param("messageId") Integer messageId, @Param("lang")String lang);

    /**
     * Returns null for an unknown uuid.
     */
    GameDO queryByUuid(@Param("uuid")String uuid);

    int updateStatus(@Param("uuid") String uuid, @Param("newStatus") String newStatus, @Param("oldStatus") String oldStatus, @Param("now") Long now);

    int updateExtraInfo(@Param("uuid") String uuid, @Param("newExtraInfo") String newExtraInfo, @Param("oldExtraInfo") String oldExtraInfo, @Param("now") Long now);

    int updateStatusAndParticipants(@Param("uuid") String uuid, @Param("newStatus") String newStatus, @Param("oldStatus") String oldStatus, @Param("newParticipants") int newParticipants
            , @Param("oldParticipants") int oldParticipants, @Param("now") Long now);

    int refreshEndPage(@Param("uuid") String uuid, @Param("now") Long now);

    int updateParticipant(@Param("uuid") String uuid, @Param("newParticipants") int newParticipants, @Param("oldParticipants")int oldParticipants, @Param("now")Long now);

    int endGame(@Param("uuid") String uuid, @Param("finalStatus") String finalStatus, @Param("now") long now);

    int markDeleted(@Param("uuid") String uuid, @Param("now")long now);

    /**
     * lastTime is a primitive long while chatId is a Long, so only chatId may be passed as null.
     */
    int countPlayingGames(@Param("lastTime") long lastTime, @Param("chatId") Long chatId);

    List<GameDO> queryExpiredNotFinishedGames(@Param("timepoint") long timepoint);

    List<GameDO> queryExpiredFinishedGames(@Param("timepoint") long timepoint, @Param("limit") int limit);

    int subtractOnGoingGameBetCash(@Param("length") int length);

    List<GameDO> listByUuids(@Param("uuids") List<String> uuids);

    int deleteGame(@Param("uuid") String uuid);

    List<GameDO> queryLatestFinishedGames(@Param("chatId") long chatId, @Param("type") String type, @Param("limit") int limit);

    /**
     * MyBatis keys statements by method name, so both overloads of queryLatestFinishedGames share
     * one mapped statement. Only this overload binds sinceTime, which as a Long may be null.
     */
    List<GameDO> queryLatestFinishedGames(@Param("chatId") long chatId, @Param("type") String type, @Param("sinceTime") Long sinceTime, @Param("limit") int limit);
}
