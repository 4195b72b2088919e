/*
 * Reads and writes bot account rows through the pair of chat id and type; every method takes both,
 * so a row is addressed by that pair rather than by chatId alone.
 */
package com.brabevia.game_bot.dao;

import com.brabevia.game_bot.dao.entity.BotAccountDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BotAccountMapper {
    BotAccountDO queryBotAccount(@Param("chatId") Long chatId, @Param("type") String type);

    int updateBotCash(@Param("chatId") Long chatId, @Param("type") String type, @Param("newCash") String newCash, @Param("oldCash") String oldCash);

    void insert(@Param("chatId") Long chatId, @Param("type") String type, @Param("displayName") String displayName);

    /**
     * The counters are primitive longs, passed as new and old totals and win counts.
     */
    int updateBotCount(@Param("chatId") Long chatId, @Param("type") String type, @Param("newTotalCount") long newTotalCount,
                       @Param("newWinCount") long newWinCount, @Param("oldTotalCount") long oldTotalCount, @Param("oldWinCount") long oldWinCount);
}
