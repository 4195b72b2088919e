/*
 * Tracks one payout keyword: its amount, its remaining uses and the earliest time it may fire
 * again. The tryTrigger method, synchronized on the entry, checks both conditions, consumes one
 * use and starts a random cooldown.
 */
package com.brabevia.game_bot.games.admincmd.structure;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class KeywordEntry {
    final String keyword;
    final double amount;
    private final AtomicInteger count;
    private final AtomicLong nextAvailableTime; // 下一个可用时间戳(ms)

    public KeywordEntry(String keyword, double amount, int initialCount) {
        this.keyword = keyword;
        this.amount = amount;
        this.count = new AtomicInteger(initialCount);
        // A new entry can fire immediately.
        this.nextAvailableTime = new AtomicLong(System.currentTimeMillis());
    }

    /**
     * 判断当前是否可以触发：条件 = (now >= nextAvailableTime) && (count > 0)
     */
    public synchronized boolean tryTrigger() {
        long now = System.currentTimeMillis();
        if (now < nextAvailableTime.get()) {
            return false;
        }

        if (count.get() <= 0) {
            return false;
        }

        // 扣减次数
        count.decrementAndGet();

        // 设置下一次可用时间：now + 随机 [0, 2h)
        nextAvailableTime.set(now + (long) (new Random().nextDouble() *3600 *  2000));

        return true;
    }

    /**
     * This reads the atomic counter without taking the entry lock.
     */
    public boolean isExhausted() {
        return count.get() <= 0;
    }


}
