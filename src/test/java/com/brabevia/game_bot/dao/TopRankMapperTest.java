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
        // the top balances of a day, as /buy reads them; created long ago, so the test removes them again
        String old = String.valueOf(System.nanoTime());
        String recent = String.valueOf(System.nanoTime() + 1);
        topRankMapper.insert(old, "2", "1", 1L);
        topRankMapper.insert(recent, "2", "1", 3L);
        assertEquals(recent, topRankMapper.queryRecentTops(1).get(0).getTopOne());
        assertEquals(1, topRankMapper.deleteBefore(2L));
        assertTrue(topRankMapper.queryRecentTops(2).stream().map(TopRankDO::getTopOne).noneMatch(old::equals));
        assertEquals(1, topRankMapper.deleteBefore(4L));
    }
}
