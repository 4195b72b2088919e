package com.brabevia.game_bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import com.brabevia.game_bot.dao.UserMapper;

/**
 * Checks for the board games' score mapper XML files, whose statements have the same names and
 * parameters in each game. The mapper interfaces share no type, so the statements are called by name.
 */
public abstract class BoardGameMapperTest extends BotIntegrationTest {

    @Autowired
    private UserMapper userMapper;

    /** Players who rank get a user row, as the bots' rank commands show their names. */
    protected void storeUsers(long... userIds) {
        for (long userId : userIds) {
            if (userMapper.queryUser(userId) == null) {
                // Only missing rows are inserted, so a rerun on the same database finds the users
                // already there.
                userMapper.insert(userId, "u" + userId, "U" + userId, null, 1L);
            }
        }
    }

    /**
     * Score updates write what they are given; players rank by score. The second colour is White.
     * Rankings run over the whole table, so only the order of this test's rows is checked.
     */
    protected void checkScores(Object mapper, long low, String colour) {
        long high = low + 4000;
        storeUsers(low, high);
        // Seconds since the epoch, larger than any score an earlier run of this test wrote, so
        // these rows sort above those.
        int score = (int) (System.currentTimeMillis() / 1000);
        call(mapper, "insert", low, 1L);
        call(mapper, "insert", high, 1L);
        // Each update must change exactly one row: high gets score + 1, with 1 win of 2 as Black.
        assertEquals(1, count(mapper, "updateScoreAndBlackWinCount", high, score + 1, 1, 2));
        assertEquals(1, count(mapper, "updateScoreAnd" + colour + "WinCount", high, score + 1, 3, 4));
        // The count updates give no wins, only totals: 5 as Black and 6 in the other colour.
        assertEquals(1, count(mapper, "updateScoreAndBlackCount", low, score, 5));
        assertEquals(1, count(mapper, "updateScoreAnd" + colour + "Count", low, score, 6));
        Object row = call(mapper, "queryScoreInfo", low);
        assertEquals(List.of(score, 5, 6), List.of(get(row, "getScore"), get(row, "getBlackTotalCount"),
            get(row, "get" + colour + "TotalCount")));
        row = call(mapper, "queryScoreInfo", high);
        assertEquals(List.of(1, 2, 3, 4), List.of(get(row, "getBlackWinCount"), get(row, "getBlackTotalCount"),
            get(row, "get" + colour + "WinCount"), get(row, "get" + colour + "TotalCount")));
        // high, with score + 1, must come before low.
        assertEquals(List.of(high, low), ownUsers(call(mapper, "queryTopScores", 1000), low, high));
        // The lower score must have more players before it than the higher one.
        assertTrue((int) call(mapper, "countPlayersBeforeFree", low) > (int) call(mapper, "countPlayersBeforeFree", high));
    }

    /** The user ids of the given users' rows, in the order the rows came. */
    private static List<Long> ownUsers(List<?> rows, long... users) {
        List<Long> own = Arrays.stream(users).boxed().toList();
        // Other users' rows are dropped, and the remaining rows keep their order.
        return rows.stream().map(row -> (Long) get(row, "getUserId")).filter(own::contains).toList();
    }

    private static int count(Object mapper, String name, Object... args) {
        return call(mapper, name, args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getMethods()) {
                // The first public method with this name and parameter count is called; parameter
                // types are not compared.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // Arguments are unboxed and may be widened, e.g. an Integer for a long
                    // parameter, but never narrowed.
                    return (T) method.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            // An exception thrown by the mapper arrives as an InvocationTargetException and is
            // rethrown with the method's name.
            throw new IllegalStateException(name, e);
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static <T> T get(Object row, String getter) {
        return call(row, getter);
    }
}
