/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.BaseThreadManager (not served by
 * any registry): owns a thread pool (made by the subclass on first use), starts jobs on it after an
 * optional delay, and hands each result on the main thread to the job's callback and then to every
 * registered observer (onCompleted, or onError when the job was interrupted or threw).
 */
package com.ns.greg.library.fasthook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ns.greg.library.fasthook.callback.RunCallback;
import com.ns.greg.library.fasthook.exception.EasyException;
import com.ns.greg.library.fasthook.functions.BaseRun;
import com.ns.greg.library.fasthook.observer.BaseObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseThreadManager<E extends ThreadPoolExecutor> {
    /** Logs the start and the outcome of every job. */
    protected boolean log = true;
    /** With log on, also logs the pool's load at each start. */
    private boolean monitorEnable = true;
    private final List<BaseObserver<BaseRun>> observers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private E threadPool;

    protected abstract E createThreadPool();

    protected abstract BaseThreadTask createBaseThreadTask(BaseRunnable<?> job);

    public <U extends BaseRun> Builder<U> addTask(BaseRunnable<U> runnable) {
        return new Builder<>(this, runnable);
    }

    public void addObserver(BaseObserver<BaseRun> observer) {
        observers.add(observer);
    }

    public void removeObserver(BaseObserver<BaseRun> observer) {
        observers.remove(observer);
    }

    public void clearAllObserver() {
        observers.clear();
    }

    public synchronized void shutDownNowThreadPool() {
        if (threadPool != null) threadPool.shutdownNow();
    }

    public synchronized boolean isShutdown() {
        return threadPool != null && threadPool.isShutdown();
    }

    public boolean isLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public boolean isMonitorEnable() {
        return monitorEnable;
    }

    public void setMonitorEnable(boolean monitorEnable) {
        this.monitorEnable = monitorEnable;
    }

    private synchronized E getThreadPool() {
        if (threadPool == null) threadPool = createThreadPool();
        return threadPool;
    }

    <U extends BaseRun> BaseThreadTask start(BaseRunnable<U> job, long delayTime, RunCallback<U> callback) {
        BaseThreadTask task = createBaseThreadTask(job);
        job.manager = this;
        job.callback = callback;
        E pool = getThreadPool();
        if (log) {
            Log.d(getClass().getSimpleName(), "start " + job.getThreadName() + (monitorEnable
                    ? " (active " + pool.getActiveCount() + ", queued " + pool.getQueue().size() + ")" : ""));
        }
        if (pool instanceof ScheduledThreadPoolExecutor) {
            ((ScheduledThreadPoolExecutor) pool).schedule(job, delayTime, TimeUnit.MILLISECONDS);
        } else {
            job.sleepTime = delayTime;
            pool.execute(job);
        }
        return task;
    }

    <U extends BaseRun> void deliver(String name, U result, EasyException error, RunCallback<U> callback) {
        if (log) Log.d(getClass().getSimpleName(), name + (error == null ? " completed" : ": " + error.getMessage()));
        mainHandler.post(() -> {
            if (callback != null) callback.done(result, error);
            if (result == null) return;
            for (BaseObserver<BaseRun> observer : observers) {
                if (error == null) observer.onCompleted(result);
                else observer.onError(result);
            }
        });
    }

    public static class Builder<U extends BaseRun> {
        private final BaseThreadManager<?> manager;
        private final BaseRunnable<U> runnable;
        private long delayTime;
        private RunCallback<U> callback;

        Builder(BaseThreadManager<?> manager, BaseRunnable<U> runnable) {
            this.manager = manager;
            this.runnable = runnable;
        }

        public Builder<U> addDelayTime(long delayTime) {
            this.delayTime = delayTime;
            return this;
        }

        public Builder<U> addCallback(RunCallback<U> callback) {
            this.callback = callback;
            return this;
        }

        /** Every start builds a new task here; no task object is recycled, whatever is asked. */
        public Builder<U> useRecycleTask(boolean recycle) {
            return this;
        }

        public BaseThreadTask start() {
            return manager.start(runnable, delayTime, callback);
        }
    }
}
