package com.brabevia.game_bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.dao.UserMapper;

/**
 * Checks for the board games' mapper XML files (gomoku, reversi, go, chess flip, army chess flip), whose
 * game and score statements have the same names and parameters in each game. The mapper interfaces share
 * no type, so the statements are called by name.
 */
public abstract class BoardGameMapperTest extends BotIntegrationTest {

    @Autowired
    private UserMapper userMapper;

    /** Players who rank get a user row, as the bots' rank commands show their names. */
    protected void storeUsers(long... userIds) {
        for (long userId : userIds) {
            if (userMapper.queryUser(userId) == null) {
                userMapper.insert(userId, "u" + userId, "U" + userId, null, 1L);
            }
        }
    }

    /** Writes one game row; gomoku's insert takes more columns than the others'. */
    protected interface GameInsert {
        void insert(long userId, String status, long chatId, long time);
    }

    /** A game moves only from the status it holds and the modify time last read; games of a chat by status. */
    protected static void checkGameChecks(Object mapper, GameInsert insert, long user, String result) {
        long chat = -user;
        insert.insert(user, "WAIT", chat, 100L);
        long id = get(call(mapper, "queryGomokuGame", user, "WAIT", chat), "getId");
        assertEquals(0, count(mapper, "updateGameById", id, user, user + 1, "RUNNING", "FINISHED", 200L));
        assertEquals(1, count(mapper, "updateGameById", id, user, user + 1, "RUNNING", "WAIT", 200L));
        assertEquals(id, (long) get(call(mapper, "queryByPlayerUserId", user + 1, "RUNNING", chat), "getId"));
        assertEquals(0, count(mapper, "updateExtraInfoV2", id, "{\"a\":1}", 300L, 100L));
        assertEquals(1, count(mapper, "updateExtraInfoV2", id, "{\"a\":1}", 300L, 200L));
        assertEquals(0, count(mapper, "endGame", id, "{}", result, "FINISHED", "WAIT", 400L));
        assertEquals(1, count(mapper, "endGame", id, "{}", result, "FINISHED", "RUNNING", 400L));
        assertEquals(1, count(mapper, "updateExtraInfo", id, "{\"b\":2}", 500L));
        Object game = call(mapper, "queryById", id);
        assertEquals(List.of(result, "{\"b\":2}"), List.of(get(game, "getResult"), get(game, "getExtraInfo")));
        List<?> finished = call(mapper, "queryAllGames", chat, "FINISHED");
        assertEquals(List.of(id), finished.stream().map(row -> get(row, "getId")).toList());
    }

    /** Idle games are those changed before the time spot, oldest first, at most a batch of them. */
    protected static void checkIdleGames(Object mapper, GameInsert insert, long user) {
        String status = "T" + System.nanoTime();
        for (long time = 10; time <= 30; time += 10) {
            insert.insert(user, status, -user, time);
        }
        assertEquals(List.of(10L, 20L), modifyTimes(call(mapper, "queryGamesByStatusAndTime", status, 30L, 5)));
        assertEquals(List.of(10L), modifyTimes(call(mapper, "queryGamesByStatusAndTime", status, 30L, 1)));
    }

    /**
     * Score updates write what they are given; players rank by score. The second colour is White or Red.
     * Rankings run over the whole table, so only the order of this test's rows is checked.
     */
    protected void checkScores(Object mapper, long low, String colour) {
        long high = low + 4000;
        storeUsers(low, high);
        int score = (int) (System.currentTimeMillis() / 1000);
        call(mapper, "insert", low, 1L);
        call(mapper, "insert", high, 1L);
        assertEquals(1, count(mapper, "updateScoreAndBlackWinCount", high, score + 1, 1, 2));
        assertEquals(1, count(mapper, "updateScoreAnd" + colour + "WinCount", high, score + 1, 3, 4));
        assertEquals(1, count(mapper, "updateScoreAndBlackCount", low, score, 5));
        assertEquals(1, count(mapper, "updateScoreAnd" + colour + "Count", low, score, 6));
        Object row = call(mapper, "queryScoreInfo", low);
        assertEquals(List.of(score, 5, 6), List.of(get(row, "getScore"), get(row, "getBlackTotalCount"),
            get(row, "get" + colour + "TotalCount")));
        row = call(mapper, "queryScoreInfo", high);
        assertEquals(List.of(1, 2, 3, 4), List.of(get(row, "getBlackWinCount"), get(row, "getBlackTotalCount"),
            get(row, "get" + colour + "WinCount"), get(row, "get" + colour + "TotalCount")));
        assertEquals(List.of(high, low), ownUsers(call(mapper, "queryTopScores", 1000), low, high));
        assertTrue((int) call(mapper, "countPlayersBeforeFree", low) > (int) call(mapper, "countPlayersBeforeFree", high));
    }

    /** The user ids of the given users' rows, in the order the rows came. */
    protected static List<Long> ownUsers(List<?> rows, long... users) {
        List<Long> own = Arrays.stream(users).boxed().toList();
        return rows.stream().map(row -> (Long) get(row, "getUserId")).filter(own::contains).toList();
    }

    private static List<Long> modifyTimes(List<?> rows) {
        return rows.stream().map(row -> (Long) get(row, "getModifyTime")).toList();
    }

    private static int count(Object mapper, String name, Object... args) {
        return call(mapper, name, args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return (T) method.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static <T> T get(Object row, String getter) {
        return call(row, getter);
    }
}
