/*
 * Splits a list into fixed-size batches, runs the items of one batch in parallel on a shared
 * ten-thread pool, and starts the next batch only after every item of the current one has
 * finished. The batches are chained with thenCompose onto one CompletableFuture that carries a
 * single growing result list, so results come back in input order. The caller blocks until the
 * whole chain completes. Items whose processor throws or returns null are left out of the result.
 */
package com.brabevia.game_bot.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelBatchExecutor {

    private static final Logger log = LoggerFactory.getLogger(ParallelBatchExecutor.class);

    // 创建固定大小的线程池（根据实际场景调整）
    private static final ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * 批量处理方法（CompletableFuture版本）
     *
     * @param items         需要处理的元素集合
     * @param batchSize     分批大小
     * @param itemProcessor 单个元素的处理函数（在线程池中异步执行）
     * @param <T>           输入元素类型
     * @param <R>           处理结果类型
     * @return 合并后的结果列表
     */
    public static <T, R> List<R> batchSequentialProcess(
            List<T> items,
            int batchSize,
            Function<T, R> itemProcessor) {

        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        int totalSize = items.size();
        List<List<T>> batches = new ArrayList<>();
        // 分批
        for (int i = 0; i < totalSize; i += batchSize) {
            // Each batch is a subList view of items, so items must stay structurally unchanged
            // until the chain finishes. batchSize must be positive or i never advances. With 23
            // items and batchSize 5 this gives batches of 5, 5, 5, 5 and 3.
            batches.add(items.subList(i, Math.min(i + batchSize, totalSize)));
        }

        // 初始化全局结果容器
        CompletableFuture<List<R>> futureChain = CompletableFuture.completedFuture(new ArrayList<>());

        for (List<T> batch : batches) {
            // 批次之间按顺序执行
            futureChain = futureChain.thenCompose(prevResults -> {
                // 本批次并行处理
                List<CompletableFuture<R>> futures = batch.stream()
                        .map(item -> CompletableFuture.supplyAsync(() -> {
                            try {
                                return itemProcessor.apply(item);
                            } catch (Exception e) {
                                log.error("任务失败: ", e);
                                return null; // 错误处理（可根据需求改为默认值或重试）
                            }
                        }, executor))
                        .collect(Collectors.toList());

                // 合并当前批次结果到全局 prevResults
                return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenApply(v -> {
                            // Joining in the order of the futures list keeps results in input
                            // order within the batch. Dropping nulls means the result can be
                            // shorter than items, and positions then no longer line up with it.
                            List<R> batchResults = futures.stream()
                                    .map(CompletableFuture::join)
                                    .filter(Objects::nonNull) // 过滤失败结果
                                    .collect(Collectors.toList());
                            // Only one stage appends to this list at a time, because each batch
                            // starts after the previous one has finished.
                            prevResults.addAll(batchResults); // 汇总到全局结果
                            return prevResults;
                        });
            });
        }

        // 获取最终结果（阻塞当前线程）
        try {
            // Per-item exceptions are already caught inside each task, so this catch mainly covers
            // interruption of the waiting thread; the caller then gets an empty list rather than
            // partial results.
            return futureChain.get();
        } catch (Exception e) {
            log.error("future chain get: ", e);
            return Collections.emptyList(); // 整体错误降级
        }
    }


    // 示例用法
    public static void main(String[] args) throws Exception {
        // 模拟输入数据
        List<Integer> input = new ArrayList<>();
        for (int i = 1; i <= 23; i++) {
            input.add(i);
        }

        // 定义单个元素的处理逻辑
        Function<Integer, String> processor = (item) -> {
            // 模拟业务处理
            System.out.println("处理元素: " + item + " 线程: " + Thread.currentThread().getName());
            try {
                Thread.sleep(300); // 模拟耗时操作
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Item 13 fails, so the printed list holds 22 results; with five items per batch and
            // ten threads, each batch takes about one 300 ms sleep.
            if (item == 13) {
                // 模拟失败场景
                throw new RuntimeException("模拟错误");
            }
            return "结果-" + item;
        };

        // 执行批量处理
        List<String> results = batchSequentialProcess(input, 5, processor);

        // 输出结果
        System.out.println(results);
    }
}
