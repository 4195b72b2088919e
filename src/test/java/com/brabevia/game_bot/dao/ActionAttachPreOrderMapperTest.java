/*
 * Covers the rule that a user has a single action row, which later steps rewrite in place, and
 * that inserting a pre-order writes its generated id back into the object.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.PreOrderDO;

class ActionAttachPreOrderMapperTest extends BotIntegrationTest {

    @Autowired
    private ActionMapper actionMapper;

    @Autowired
    private PreOrderMapper preOrderMapper;

    @Test
    void aUserHasOneActionThatEachStepRewrites() {
        long userId = 4810000 + System.nanoTime() % 90000;
        // A user without an action row gives null, not an exception.
        assertNull(actionMapper.queryAction(userId));
        actionMapper.insert(userId, "/premium", "{}", 1L);
        // A second insert for the same user breaks the unique key and Spring turns it into
        // DuplicateKeyException.
        assertThrows(DuplicateKeyException.class, () -> actionMapper.insert(userId, "/stars", "{}", 2L));
        // The command and its extra JSON are replaced together in one update of the existing row.
        assertEquals(1, actionMapper.updateCommand(userId, "/stars", "{\"step\":2}", 3L));
        assertEquals("/stars", actionMapper.queryAction(userId).getCommand());
        assertEquals("{\"step\":2}", actionMapper.queryAction(userId).getExtraInfo());
    }

    @Test
    void preOrdersGetTheirIdsBack() {
        PreOrderDO preOrder = new PreOrderDO();
        // A fixed user id is enough here, since the test reads the row back only by its generated
        // id.
        preOrder.setUserId(4819999L);
        preOrder.setType("RECHARGE_USDT");
        preOrder.setData("{\"money\":\"10\"}");
        // insert fills preOrder's id; queryById below relies on it.
        preOrderMapper.insert(preOrder);
        PreOrderDO stored = preOrderMapper.queryById(preOrder.getId());
        assertEquals("RECHARGE_USDT", stored.getType());
        assertEquals("{\"money\":\"10\"}", stored.getData());
    }
}
