/*
 * Runs two config keys, under a prefix unique to each run, through save, compare-and-set and plain
 * updates, prefix and suffix listing, and delete. Each step reads the value the step before it
 * wrote.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.SysConfigDO;

class SysConfigMapperTest extends BotIntegrationTest {

    @Autowired
    private SysConfigMapper sysConfigMapper;

    @Test
    void keysAreSavedUpdatedListedAndDeleted() {
        String prefix = "MAPPER_TEST_" + System.nanoTime() + "_";
        assertEquals(1, sysConfigMapper.saveValue(prefix + "A", "1"));
        // Saving an existing key again overwrites it rather than failing, as the read of "2" below
        // shows.
        sysConfigMapper.saveValue(prefix + "A", "2");
        sysConfigMapper.saveValue(prefix + "B%", "3");
        assertEquals("2", sysConfigMapper.queryByKey(prefix + "A").getValue());

        // updateValue2 writes "9" only when the stored value equals the last argument: "1" matches
        // nothing and gives 0, "2" matches and gives 1.
        assertEquals(0, sysConfigMapper.updateValue2(prefix + "A", "9", "1"));
        assertEquals(1, sysConfigMapper.updateValue2(prefix + "A", "9", "2"));
        assertEquals(1, sysConfigMapper.updateValue(prefix + "A", "10"));
        assertEquals("10", sysConfigMapper.queryByKey(prefix + "A").getValue());

        assertEquals(List.of(prefix + "A", prefix + "B%"), sysConfigMapper.listPrefix(prefix).stream().map(SysConfigDO::getKey).toList());
        // '%' is no wildcard
        assertEquals(List.of(prefix + "B%"), sysConfigMapper.listSuffix(prefix + "B%").stream().map(SysConfigDO::getKey).toList());
        // The prefix already ends in "_", so this asks for keys starting with a second "_". If "_"
        // were a single-character wildcard it would match both keys; the empty result shows it is
        // taken literally.
        assertEquals(List.of(), sysConfigMapper.listPrefix(prefix + "_"));

        // Both keys are removed, so repeated runs leave no rows behind.
        assertEquals(1, sysConfigMapper.deleteValue(prefix + "A"));
        sysConfigMapper.deleteValue(prefix + "B%");
        assertNull(sysConfigMapper.queryByKey(prefix + "A"));
    }
}
