/*
 * MyBatis mapper for bot account rows keyed by a chat id plus a type String. It covers lookup,
 * insert with a display name, cash and counter updates, and a reset of every row.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.BotAccountDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BotAccountMapper {

    BotAccountDO queryBotAccount(@Param("chatId")Long chatId, @Param("type") String type);

    int updateBotCash(@Param("chatId") Long chatId, @Param("type") String type, @Param("newCash") String newCash, @Param("oldCash") String oldCash);

    void insert(@Param("chatId") Long chatId, @Param("type") String type, @Param("displayName")String displayName);

    /**
     * Binds both the new and the previously read total and win counts; the returned row count
     * shows whether the update applied.
     */
    int updateBotCount(@Param("chatId") Long chatId, @Param("type") String type, @Param("newTotalCount") long newTotalCount, @Param("newWinCount") long newWinCount, @Param("oldTotalCount") long oldTotalCount, @Param("oldWinCount")long oldWinCount);

    int subtractCash(@Param("length") int length);

    int update(@Param("chatId") Long chatId, @Param("type") String type, @Param("displayName") String displayName);

    int resetAllBotAccounts();
}
