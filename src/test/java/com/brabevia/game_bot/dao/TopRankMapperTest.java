package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.TopRankDO;

class TopRankMapperTest extends BotIntegrationTest {

    @Autowired
    private TopRankMapper topRankMapper;

    @Test
    void ranksAreReadNewestFirstAndOldOnesDropped() {
        String tag = "top-" + System.nanoTime();
        topRankMapper.insert(tag + "-old", "b", "c", 1L);
        topRankMapper.insert(tag, "b", "c", 3L);
        assertEquals(tag, topRankMapper.queryRecentTops(1).get(0).getTopOne());
        assertEquals(1, topRankMapper.deleteBefore(2L));
        assertTrue(topRankMapper.queryRecentTops(2).stream().map(TopRankDO::getTopOne).noneMatch((tag + "-old")::equals));
    }
}
