package com.brabevia.game_bot.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the most recent maxSize elements; adding to a full queue drops the oldest one. All methods
 * are synchronized, since games of one chat may end on different threads.
 */
public class FixedSizeQueue<T> {

    private final int maxSize;

    private final Deque<T> deque;

    public FixedSizeQueue(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("max size must be positive: " + maxSize);
        }
        this.maxSize = maxSize;
        this.deque = new ArrayDeque<>(maxSize);
    }

    public synchronized void add(T element) {
        // A full queue drops its oldest element before adding, so size never exceeds maxSize; with
        // maxSize 3, adding a, b, c, d keeps b, c, d.
        if (deque.size() >= maxSize) {
            deque.pollFirst();
        }
        deque.addLast(element);
    }

    public synchronized int size() {
        return deque.size();
    }

    /**
     * A snapshot, oldest first, that callers may iterate without holding the lock.
     */
    public synchronized List<T> getQueue() {
        return new ArrayList<>(deque);
    }
}
