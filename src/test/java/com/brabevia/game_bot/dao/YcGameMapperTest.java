/*
 * Plays one bet round, identified by a uuid, through the bet store. The round has a player row and
 * a row under the chat's id; both move from BET to CHOOSE, get choices and extra info under stage
 * and version guards, are settled, and are then read back through the result, history and
 * win-count queries. A second, lost round then checks the run of consecutive wins and deletion.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.PlayCountDO;
import com.brabevia.game_bot.dao.entity.YcGameDO;
import com.brabevia.game_bot.dao.entity.YcGameExtDO;
import com.brabevia.game_bot.dao.entity.YcResultDO;

class YcGameMapperTest extends BotIntegrationTest {

    @Autowired
    private YcGameMapper ycGameMapper;

    @Autowired
    private GameMapper gameMapper;

    @Autowired
    private UserMapper userMapper;

    @Test
    void betsAreChosenUnderTheirVersionAndSettled() {
        // The chat id is the negative of the user id, so the run's player and chat rows pair up
        // and do not clash with other runs.
        long userId = 4700000 + System.nanoTime() % 90000;
        long chatId = -userId;
        String uuid = "yc-" + System.nanoTime();
        userMapper.insert(userId, "better", "Bet", null, 1L);
        // The game row carries the type SGJ, which queryResult and the type-filtered queries
        // report back.
        gameMapper.insert(userId, "SGJ", uuid, "BET", 1L, chatId, 1, null);
        assertEquals(1, ycGameMapper.createYcGame(userId, uuid, 0, "100", "BET", 1L));
        assertEquals(1, ycGameMapper.createYcGameExtra(chatId, uuid, 0, "BIG", "50", "BET", 1L, "{}"));

        // The bet cash changes only when the stored cash equals the expected value and the stage
        // is BET: "99" matches nothing, "100" matches.
        assertEquals(0, ycGameMapper.updateBetCashOnStage(userId, uuid, "200", "99", "BET", 2L));
        assertEquals(1, ycGameMapper.updateBetCashOnStage(userId, uuid, "200", "100", "BET", 2L));
        // Moves both rows of the round, the player's and the chat's, from BET to CHOOSE, hence 2.
        assertEquals(2, ycGameMapper.updateStagesByUuid(uuid, "CHOOSE", "BET"));
        // Arguments are the new version then the expected one: 1 over 0 succeeds, and the repeat
        // still expects 0 and fails. The chain below goes 2/1, 3/2, 4/3 and 5/4, ending at version
        // 5.
        assertEquals(1, ycGameMapper.updateChooseOnChooseStage(userId, uuid, "SMALL", 1, 0, "CHOOSE", 3L));
        assertEquals(0, ycGameMapper.updateChooseOnChooseStage(userId, uuid, "BIG", 1, 0, "CHOOSE", 3L));
        assertEquals(1, ycGameMapper.updateExtraInfoOnChooseStage(userId, uuid, "{\"x\":1}", 2, 1, "CHOOSE", 3L));
        assertEquals(1, ycGameMapper.updateChooseAndExtraInfoOnChooseStage(userId, uuid, "ODD", "{\"x\":2}", 3, 2, "CHOOSE", 3L));
        // These two updates take no stage argument, unlike the three before them, and are guarded
        // by version alone.
        assertEquals(1, ycGameMapper.updateChooseAndExtraInfo(userId, uuid, "EVEN", "{\"x\":3}", 4, 3, 3L));
        assertEquals(1, ycGameMapper.updateExtraInfo(userId, uuid, "{\"x\":4}", 5, 4, 3L));
        // 0 because no row of the round is still in BET.
        assertEquals(0, ycGameMapper.updateStagesByUuidV2(userId, uuid, "CHOOSE_FINISH", "BET"));

        YcGameDO bet = ycGameMapper.queryGameBet(userId, uuid);
        assertEquals("200", bet.getBetCash());
        assertEquals("EVEN", bet.getChoose());
        assertEquals(5, bet.getVersion());
        assertEquals("{\"x\":4}", ycGameMapper.queryById(bet.getId()).getExtraInfo());

        List<YcGameExtDO> all = ycGameMapper.listAllByUuid(uuid);
        assertEquals(2, all.size());
        // The first name "Bet" comes from the user row written at the start, so queryExtById joins
        // the user's data.
        assertEquals("Bet", ycGameMapper.queryExtById(bet.getId()).getFirstName());

        // the player wins, the chat's bot loses
        ycGameMapper.endGame(userId, uuid, "WIN", "200", "CHOOSE_FINISH", 4L);
        // The chat's row is settled as a loss of 50, so the round has two finished rows.
        ycGameMapper.endGame(chatId, uuid, "LOSE", "-50", "CHOOSE_FINISH", 4L);
        ycGameMapper.createYcResult(uuid, "[\"SMALL\"]", System.currentTimeMillis());

        YcResultDO result = ycGameMapper.queryResult(uuid);
        assertEquals("SGJ", result.getType());
        assertEquals(uuid, ycGameMapper.chooseLatestBetResultWithChatId("SGJ", chatId, 0L, 1).get(0).getUuid());
        assertEquals(uuid, ycGameMapper.chooseLatestBetResult("SGJ", result.getCreateTime(), 10).get(0).getUuid());
        // Both finished rows of the round, the player's and the chat's, are returned for the chat.
        assertEquals(2, ycGameMapper.chooseLatestFinishedItems(chatId, "CHOOSE_FINISH", "SGJ", 10).size());
        // The since-bound compares with the time 1 that the round was created at, not its later
        // update times: 1 counts the win, 2 does not.
        assertEquals(1L, ycGameMapper.countUserWinCountOfThisWeek(userId, 1L));
        assertEquals(0L, ycGameMapper.countUserWinCountOfThisWeek(userId, 2L));

        // a second, lost bet ends the run of wins
        String next = uuid + "-2";
        // A later round, time 5, that becomes the player's latest SGJ bet.
        gameMapper.insert(userId, "SGJ", next, "BET", 5L, chatId, 2, null);
        ycGameMapper.createYcGame(userId, next, 0, "10", "CHOOSE", 5L);
        ycGameMapper.endGame(userId, next, "LOSE", "-10", "CHOOSE_FINISH", 6L);
        // The latest round is a loss, so the run of wins counted back from it is 0.
        assertEquals(0, ycGameMapper.queryConsecutiveWinCount(userId, "SGJ", 10));
        ycGameMapper.deleteGame(next);
        // With the lost round deleted, the latest SGJ round is the win, giving a run of 1.
        assertEquals(1, ycGameMapper.queryConsecutiveWinCount(userId, "SGJ", 10));
        List<PlayCountDO> counts = ycGameMapper.queryPlayerCount(userId);
        assertEquals(1L, counts.get(0).getCount());
        assertEquals("SGJ", counts.get(0).getType());
        // deleteGame also removed the lost round's bet row.
        assertNull(ycGameMapper.queryGameBet(userId, next));
    }
}
