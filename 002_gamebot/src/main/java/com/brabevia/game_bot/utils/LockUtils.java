/*
 * Gives in-process, non-blocking locks keyed by strings: a shared concurrent map records held
 * keys, and lockRun runs work only when it claims the key, releasing it afterward. Callers that
 * lose the claim skip the work instead of waiting.
 */
package com.brabevia.game_bot.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockUtils {
    private final static Logger log = LoggerFactory.getLogger(LockUtils.class);

    public final static ConcurrentHashMap<String,Boolean> lockMap = new ConcurrentHashMap<>();

    public static boolean tryLock(String uuid){
        // putIfAbsent is atomic, so only one concurrent caller for a key gets null back and wins.
        return lockMap.putIfAbsent(uuid,Boolean.TRUE) == null;
    }
    public static void unlock(String uuid){
        lockMap.remove(uuid);
    }

    public static void lockRun(String key,Runnable runnable){
        // A held key means the runnable is silently skipped, not queued.
        if(!tryLock(key)) return;
        try {
            runnable.run();
        } catch (Throwable e) {
            log.error("error occurs while running in lock: ",e);
            throw new RuntimeException(e);
        }finally {
            unlock(key);
        }
    }
    public static <T> T lockRun(String key, Supplier<T> supplier){
        // A null result also comes from a supplier that returns null, so callers cannot tell the
        // two apart.
        if(!tryLock(key)) return null;
        try {
            return supplier.get();
        } catch (Throwable e) {
            log.error("error occurs while running in lock: ",e);
            throw new RuntimeException(e);
        }finally {
            unlock(key);
        }
    }
    public static String buildKey(String prefix,Object one,Object two){
        // For example, buildKey("bet", 42, null) gives "bet_42_null".
        return prefix + "_" + one + "_" + two;
    }
}
