/*
 * A shared static map of held keys: tryLock claims a key atomically through putIfAbsent, and
 * unlock frees it for others.
 */
package com.brabevia.game_bot.gomoku.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 锁工具
 */
public class LockUtils {
    public static final ConcurrentHashMap<String, Boolean> lockMap = new ConcurrentHashMap<>();

    public static boolean tryLock(String uuid) {
        // Returns true only for the caller that inserted the key; a second tryLock on the same key
        // fails, even from the same thread.
        return lockMap.putIfAbsent(uuid, true) == null;
    }

    public static void unlock(String uuid) {
        lockMap.remove(uuid);
    }
}
