/*
 * Stores two users, updates their sign time, title, counters and names, and reads them back. It
 * then checks the name-prefix searches, the all-time win ranking with its exclusion list, and the
 * weekly ranking, which counts won bets from a start time onward.
 */
package com.brabevia.game_bot.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.BotIntegrationTest;
import com.brabevia.game_bot.dao.entity.UserDO;

class UserMapperTest extends BotIntegrationTest {

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private YcGameMapper ycGameMapper;

    @Test
    void usersAreStoredRenamedCountedAndRanked() {
        // The id is always even, reserving base and base + 1 for this run's two users within
        // 4100000..4119998.
        long base = 4100000 + System.nanoTime() % 10000 * 2;
        long now = System.currentTimeMillis();
        // The prefix carries the run's id, so the prefix searches below find only this run's
        // users.
        String prefix = "VU" + base;
        assertEquals(1, userMapper.insert(base, "plain", "Plain", null, now));
        assertEquals(1, userMapper.insertV2(base + 1, prefix + "u", prefix + "f", prefix + "l", now));

        UserDO plain = userMapper.queryUser(base);
        assertEquals("plain", plain.getUsername());
        // A freshly inserted user starts with a win count of 0.
        assertEquals(0L, plain.getWinCount());
        assertEquals(prefix + "f", userMapper.queryUsers(List.of(base + 1)).get(0).getBase64FirstName());

        assertEquals(1, userMapper.updateSign(base, now));
        assertEquals(1, userMapper.updateTitle(base, "King"));
        assertEquals(1, userMapper.updateBase64Title(base + 1, "S2luZw=="));
        // updateCountOnWin raises both the total and the win count, updateCount only the total.
        // After one call of each, the total is 2 and the wins are 1, as checked below.
        assertEquals(1, userMapper.updateCountOnWin(base));
        assertEquals(1, userMapper.updateCount(base));
        assertEquals(1, userMapper.updateFirstAndLastName(base, prefix + "n", prefix + "m"));
        assertEquals(1, userMapper.updateFirstAndLastNameAndUserName(base + 1, prefix + "x", prefix + "y", prefix + "z"));

        plain = userMapper.queryUser(base);
        assertEquals(now, plain.getLastSign());
        assertEquals("King", plain.getTitle());
        assertEquals(2L, plain.getTotalCount());
        assertEquals(1L, plain.getWinCount());
        assertEquals(prefix + "n", plain.getBase64FirstName());
        UserDO renamed = userMapper.queryUser(base + 1);
        assertEquals("S2luZw==", renamed.getBase64Title());
        assertEquals(prefix + "z", renamed.getBase64Username());

        // Both users match the prefix through their renamed names, and they come back in id order,
        // base first.
        assertEquals(List.of(base, base + 1), userMapper.queryUserByPrefix(prefix, 10).stream().map(UserDO::getUserId).toList());
        // Only base has a last name starting with prefix + "m"; base + 1's last name was set to
        // prefix + "y".
        assertEquals(List.of(base), userMapper.queryUserLastByPrefix(prefix + "m", 10).stream().map(UserDO::getUserId).toList());

        // The second argument lists user ids to leave out of the ranking; null leaves out none.
        assertTrue(userMapper.queryTopWinUsers(100000, null).stream().anyMatch(u -> u.getUserId() == base));
        assertFalse(userMapper.queryTopWinUsers(100000, List.of(base)).stream().anyMatch(u -> u.getUserId() == base));

        // the week's ranking counts the bets won since its start
        ycGameMapper.createYcGame(base + 1, "week-" + base, 0, "10", "CHOOSE", now);
        // The bet is settled as WIN at time now.
        ycGameMapper.endGame(base + 1, "week-" + base, "WIN", "10", "CHOOSE_FINISH", now);
        UserDO weekly = userMapper.queryTopWinUsersOfThisWeek(100000, null, now).stream()
                .filter(u -> u.getUserId() == base + 1).findFirst().orElseThrow();
        assertEquals(1L, weekly.getWinCount());
        // A start of now counts the win, but now + 1 drops the user entirely, so the bound is
        // inclusive.
        assertTrue(userMapper.queryTopWinUsersOfThisWeek(100000, null, now + 1).stream().noneMatch(u -> u.getUserId() == base + 1));
    }
}
