/*
 * Checks that a pre-start row is counted for its chat only from its creation time onward, and that
 * deleting it by uuid takes it out of the count.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.PreStartDO;

class PreStartMapperTest extends BotIntegrationTest {

    @Autowired
    private PreStartMapper preStartMapper;

    @Test
    void pickersOfAChatCountSinceATime() {
        // A negative id, as group chats have, spread by nanoTime so that separate runs do not
        // share a chat.
        String chatId = String.valueOf(-(4500000 + System.nanoTime() % 90000));
        PreStartDO preStart = new PreStartDO();
        preStart.setUuid("pre-" + System.nanoTime());
        preStart.setChatId(chatId);
        preStart.setCreateTime(1000L);
        assertEquals(1, preStartMapper.insert(preStart));
        assertNotNull(preStart.getId());

        assertEquals(1, preStartMapper.countPlayingGames(1000L, chatId));
        // The row was created at 1000, so the since-bound is inclusive: 1000 counts it and 1001
        // does not.
        assertEquals(0, preStartMapper.countPlayingGames(1001L, chatId));
        assertEquals(1, preStartMapper.deletePreStart(preStart.getUuid()));
        assertEquals(0, preStartMapper.countPlayingGames(0L, chatId));
    }
}
