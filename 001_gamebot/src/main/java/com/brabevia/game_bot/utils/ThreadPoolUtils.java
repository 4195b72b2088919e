package com.brabevia.game_bot.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pools of the bot. Each pool keeps a few core threads, grows on demand up to
 * its maximum and, once every thread is busy, runs the task on the submitting thread. A task that
 * waits for other tasks of the same pool (for example sendDices waiting on its dice) can therefore
 * never starve the pool.
 */
public class ThreadPoolUtils {

    /** Scheduler jobs: events, expired board games and the like. */
    private static final ThreadPoolExecutor THREAD_POOL = newPool("common-pool", 8, 64);

    /** One task per incoming Telegram update, for every bot client. */
    private static final ThreadPoolExecutor THREAD_POOL_FOR_BOT = newPool("bot-update-pool", 16, 256);

    /** Outgoing Telegram calls: batched edits, dice, broadcasts. */
    private static final ThreadPoolExecutor THREAD_POOL_FOR_MESSAGE_SENDER = newPool("message-sender-pool", 16, 128);

    /** Slot machine spins, which animate with pauses between edits. */
    private static final ThreadPoolExecutor THREAD_POOL_FOR_SLOT_RUN = newPool("slot-run-pool", 4, 64);

    public static ThreadPoolExecutor getThreadPool() {
        return THREAD_POOL;
    }

    public static ThreadPoolExecutor getThreadPoolForBot() {
        return THREAD_POOL_FOR_BOT;
    }

    public static ThreadPoolExecutor getThreadPoolForMessageSender() {
        return THREAD_POOL_FOR_MESSAGE_SENDER;
    }

    public static ThreadPoolExecutor getThreadPoolForSlotRun() {
        return THREAD_POOL_FOR_SLOT_RUN;
    }

    private static ThreadPoolExecutor newPool(String name, int coreSize, int maxSize) {
        // A SynchronousQueue holds no tasks: each submit goes to an idle or new thread up to
        // maxSize. Beyond that CallerRunsPolicy runs it on the submitting thread, slowing the
        // submitter instead of rejecting the task.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), namedFactory(name), new ThreadPoolExecutor.CallerRunsPolicy());
        // Idle core threads stay alive; only threads above coreSize end after 60 seconds without
        // work.
        executor.allowCoreThreadTimeOut(false);
        return executor;
    }

    private static ThreadFactory namedFactory(String name) {
        // Each pool has its own counter, so threads are named common-pool-1, common-pool-2 and so
        // on.
        AtomicInteger counter = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.getAndIncrement());
            // Daemon threads never keep the JVM alive once the application context has closed.
            thread.setDaemon(true);
            return thread;
        };
    }
}
