/*
 * Feeds list elements to a consumer one at a time and in order, each as its own pool task. After
 * handling one element, run advances the index and resubmits this same object to the pool for the
 * next element. An empty list fails on the first get. An exception from the consumer ends the
 * chain before the index moves.
 */
package com.brabevia.game_bot.utils;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * 递归实现回调
 * @param <T>
 */
public class RecursiveInvoke<T> implements Runnable{

    private List<T> list;
    private ThreadPoolExecutor poolExecutor;
    private Consumer<T> consumer;
    private volatile int currentIndex = 0;

    private RecursiveInvoke(List<T> list, Consumer<T> consumer, final ThreadPoolExecutor poolExecutor) {
        this.list = list;
        this.consumer = consumer;
        this.poolExecutor = poolExecutor;
    }

    public static <T> RecursiveInvoke<T> of(List<T> list, Consumer<T> consumer, ThreadPoolExecutor poolExecutor) {
        return new RecursiveInvoke<>(list, consumer, poolExecutor);
    }

    @Override
    public void run() {
        T object = list.get(currentIndex);
        consumer.accept(object);
        currentIndex++;
        if (currentIndex >= list.size()) return;
        poolExecutor.execute(this);
    }

    /**
     * Sets where the next run starts; the value must be below the list size.
     */
    public void setCurrentIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
