/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.ThreadExecutorFactory: the thread
 * pools of the thread managers, one thread per core (at least two).
 */
package com.ns.greg.library.fasthook;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadExecutorFactory {
    private static final int CORE_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    private ThreadExecutorFactory() {
    }

    public static ThreadPoolExecutor newSingleThreadExecutor() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static ThreadPoolExecutor newCoreSizeThreadPool(RejectedExecutionHandler handler) {
        return new ThreadPoolExecutor(CORE_SIZE, CORE_SIZE, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), handler);
    }

    public static ScheduledThreadPoolExecutor newCoreSizeScheduledThreadPool(RejectedExecutionHandler handler) {
        return new ScheduledThreadPoolExecutor(CORE_SIZE, handler);
    }
}
