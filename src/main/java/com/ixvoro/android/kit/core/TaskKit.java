/*
 * Splits an input list into batches of batchCount items, runs the abstract apply on each batch in
 * a fixed pool of threads workers, and collects one output per batch. execute gets the futures
 * from createFutures, then waits on each in submission order. It therefore blocks until every
 * batch finishes, and the results line up with batch order. The input is copied at construction,
 * and the result list is reused and cleared on each run.
 */
package com.ixvoro.android.kit.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 批量数据任务处理
 */
@SuppressWarnings("unused")
public abstract class TaskKit<I, O> extends BestKit {

    /**
     * Snapshot of the caller's list; the batches handed to apply are subList views of it.
     */
    private final List<I> list = new ArrayList<>();
    private final List<O> result = new ArrayList<>();

    private final int threads;
    private final int batchCount;

    TaskKit(int threads, int batchCount, List<I> list) {
        super();

        this.threads = threads;
        this.batchCount = batchCount;

        if (list != null) {
            this.list.addAll(list);
        }
    }

    /**
     * 处理函数
     */
    abstract O apply(List<I> list);

    /**
     * 执行
     */
    @SuppressWarnings("all")
    public final List<O> execute() {

        // threads and batchCount are final, so when this early return is taken no run has ever
        // filled result, and it is empty.
        if (list.isEmpty() || threads <= 0 || batchCount <= 0) {
            return result;
        }

        result.clear();

        runSafely(new Callable() {
            @Override
            public Object call() {

                List<Future<O>> futures = createFutures();

                // future.get blocks until that batch ends; result gets one entry per batch, not
                // per item.
                for (final Future<O> future : futures) {
                    result.add(runSafely(new Callable<O>() {
                        @Override
                        public O call() throws Exception {
                            return future.get();
                        }
                    }));
                }

                return null;
            }
        });

        return result;
    }

    /**
     * 添加任务
     */
    private List<Future<O>> createFutures() {

        ExecutorService executorService = Executors.newFixedThreadPool(threads);
        List<Future<O>> futures = new ArrayList<>();

        // 任务数量
        final int taskCount;

        // Ceiling division: 10 items with batchCount 3 give 4 tasks.
        if (list.size() % batchCount == 0) {
            taskCount = list.size() / batchCount;
        } else {
            taskCount = (list.size() / batchCount) + 1;
        }


        // 开始任务
        for (int i = 0; i < taskCount; i++) {

            // 获取子数据分片
            final List<I> subList;
            // The last slice runs to list.size(): for 10 items and batchCount 3 the slices are
            // [0,3), [3,6), [6,9) and [9,10).
            if (i == taskCount - 1) {
                subList = list.subList(i * batchCount, list.size());
            } else {
                subList = list.subList(i * batchCount, (i + 1) * batchCount);
            }

            // 线程
            Future<O> future = executorService.submit(new Callable<O>() {
                @Override
                public O call() {
                    return runSafely(new Callable<O>() {
                        @Override
                        public O call() {
                            // apply can run concurrently on several pool threads, each thread with
                            // its own slice.
                            return apply(subList);
                        }
                    });
                }
            });

            futures.add(future);
        }

        // shutdown accepts no new tasks but lets the submitted batches finish, after which the
        // pool threads end; the returned futures stay usable.
        executorService.shutdown();

        return futures;
    }
}
