/*
 * Rejected-task handler for a ThreadPoolExecutor that casts each rejected Runnable to the
 * subclass's type T and passes it, with the executor, to customRejectedExecutionImp.
 */
package com.ns.greg.library.fasthook.executionHandler;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class BaseRejectedExecutionHandler<T extends Runnable> implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        customRejectedExecutionImp((T) r, executor);
    }

    public abstract void customRejectedExecutionImp(T r, ThreadPoolExecutor executor);
}
