/*
 * Exercises one chat's bot account for game type "BJL": cash and counts change only from the
 * values read, the display name is rewritten, and the daily reset brings cash and total count back
 * to zero.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.BotAccountDO;

class BotAccountMapperTest extends BotIntegrationTest {

    @Autowired
    private BotAccountMapper botAccountMapper;

    @Test
    void theBotOfAChatKeepsCashAndCountsUntilTheDailyReset() {
        // A negative chat id that changes with each run.
        long chatId = -(4200000 + System.nanoTime() % 90000);
        botAccountMapper.insert(chatId, "BJL", "Banker");
        // The last argument must match the stored cash: "1" does not match 0, "0" does, and cash
        // becomes 500.
        assertEquals(0, botAccountMapper.updateBotCash(chatId, "BJL", "500", "1"));
        assertEquals(1, botAccountMapper.updateBotCash(chatId, "BJL", "500", "0"));
        // The last two numbers must match the stored counts, both 0 after insert; with 5 nothing
        // changes, with 0 the first two become the counts, read back as win count 1.
        assertEquals(0, botAccountMapper.updateBotCount(chatId, "BJL", 1, 1, 5, 0));
        assertEquals(1, botAccountMapper.updateBotCount(chatId, "BJL", 1, 1, 0, 0));
        assertEquals(1, botAccountMapper.update(chatId, "BJL", "Dealer"));

        BotAccountDO bot = botAccountMapper.queryBotAccount(chatId, "BJL");
        assertEquals("500", bot.getCash());
        assertEquals("Dealer", bot.getDisplayName());
        assertEquals(1L, bot.getWinCount());

        // The reset covers every bot account, not only this chat's, so any other bot row is zeroed
        // as well.
        botAccountMapper.resetAllBotAccounts();
        bot = botAccountMapper.queryBotAccount(chatId, "BJL");
        assertEquals("0", bot.getCash());
        assertEquals(0L, bot.getTotalCount());
    }
}
