/*
 * Runs a task and retries it on exceptions, with a fixed pause that ignores interrupts, until it
 * succeeds or the retry count is used up. The Callable version wraps the final failure in a
 * RuntimeException, while the Runnable version rethrows it unchanged. executeWithRetryOrDefault
 * turns a final failure into a default value.
 */
package com.brabevia.game_bot.utils;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtil {

    private static final Logger log = LoggerFactory.getLogger(RetryUtil.class);

    /**
     * 以默认参数（最多重试3次，间隔2秒）重试执行操作，带返回值，保证成功或抛出异常
     *
     * @param task 要执行的操作
     * @param <T>  返回类型
     * @return 操作的返回值
     * @throws RuntimeException 如果达到最大重试次数仍失败
     */
    public static <T> T executeWithDefaultRetry(Callable<T> task) {
        // Three retries means up to four calls in all, with three 2-second pauses, before the
        // exception is thrown.
        return executeWithRetry(task, 3, 2 * 1000L);
    }

    public static void executeWithDefaultRetry(Runnable task) {
        executeWithRetry(task, 3, 2 * 1000L);
    }

    /**
     * attempt counts failures, so the task runs at most maxRetries + 1 times. Example: with
     * maxRetries 2, failures set attempt to 1 and 2, and the third failure makes it 3 > 2 and
     * throws; with maxRetries 0 the first failure is thrown.
     */
    public static <T> T executeWithRetry(Callable<T> task, int maxRetries, long delayMillis) {
        int attempt = 0;
        while (true) {
            try {
                return task.call(); // 尝试执行操作
            } catch (Exception e) {
                if (++attempt > maxRetries) {
                    log.error("重试失败，已达到最大次数：" + maxRetries);
                    throw new RuntimeException(e); // 达到最大重试次数，抛出异常
                }
                log.error("第 " + attempt + " 次重试失败，原因: ", e);
                // Interrupts during the pause do not cut it short; Guava restores the interrupt
                // status afterwards, so an interrupted thread still waits out every delay.
                Uninterruptibles.sleepUninterruptibly(delayMillis, TimeUnit.MILLISECONDS); // 不抛出 InterruptedException
            }
        }
    }

    /**
     * 重试执行操作，不带返回值，保证成功或抛出异常
     *
     * @param task        要执行的操作
     * @param maxRetries  最大重试次数
     * @param delayMillis 每次重试的间隔（毫秒）
     */
    public static void executeWithRetry(Runnable task, int maxRetries, long delayMillis) {
        int attempt = 0;
        while (true) {
            try {
                task.run(); // 尝试执行操作
                break;
            } catch (Exception e) {
                if (++attempt > maxRetries) {
                    log.error("重试失败，已达到最大次数：" + maxRetries);
                    // Runnable.run cannot throw checked exceptions, so e is unchecked here and can
                    // be rethrown as it is.
                    throw e; // 达到最大重试次数，抛出异常
                }
                log.error("第 " + attempt + " 次重试失败，原因: ", e);
                Uninterruptibles.sleepUninterruptibly(delayMillis, TimeUnit.MILLISECONDS); // 不抛出 InterruptedException
            }
        }
    }

    /**
     * 重试执行操作，带返回值，允许失败时返回默认值
     *
     * @param task         要执行的操作
     * @param maxRetries   最大重试次数
     * @param delayMillis  每次重试的间隔（毫秒）
     * @param defaultValue 全部失败后返回的默认值
     * @param <T>          返回类型
     * @return 操作的返回值或默认值
     */
    public static <T> T executeWithRetryOrDefault(Callable<T> task, int maxRetries, long delayMillis, T defaultValue) {
        // Catches the RuntimeException thrown after the last retry; defaultValue may be null.
        try {
            return executeWithRetry(task, maxRetries, delayMillis);
        } catch (Exception e) {
            // 全部重试失败，返回默认值
            log.error("全部重试失败，返回默认值：", e);
            return defaultValue;
        }
    }

}
