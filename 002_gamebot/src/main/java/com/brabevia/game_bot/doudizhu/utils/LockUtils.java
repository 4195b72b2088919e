/*
 * tryLock claims a key atomically through putIfAbsent and returns false at once if the key is
 * held; unlock frees the key for any caller.
 */
package com.brabevia.game_bot.doudizhu.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc: 基于哈希表的进程内锁
 **/
public class LockUtils {


    public static final ConcurrentHashMap<String, Boolean> lockMap = new ConcurrentHashMap<>();

    public static boolean tryLock(String uuid) {
        return lockMap.putIfAbsent(uuid, true) == null;
    }

    public static void unlock(String uuid) {
        lockMap.remove(uuid);
    }
}
