/*
 * Runs a task while holding a monitor on the interned key string, so tasks sharing a key run one
 * at a time.
 */
package com.brabevia.game_bot.games.lock;

/**
 *
 * 游戏锁
 * 说明：锁游戏key，实现串行语义
 */
public class GameLock {

    public static void syncCall(String lockKey, Runnable runnable) {

        synchronized (lockKey.intern()) {
            runnable.run();
        }
    }
}
