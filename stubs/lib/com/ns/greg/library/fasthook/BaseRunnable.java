/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.BaseRunnable (not served by any
 * registry): a job that a BaseThreadManager runs on its pool. runImp gives the result; when the job
 * is interrupted or throws, interruptedImp gives the result instead and the run counts as failed.
 * The manager hands the result to the task's callback and to its observers.
 */
package com.ns.greg.library.fasthook;

import com.ns.greg.library.fasthook.callback.RunCallback;
import com.ns.greg.library.fasthook.exception.EasyException;
import com.ns.greg.library.fasthook.functions.BaseRun;

public abstract class BaseRunnable<T extends BaseRun> implements Runnable {
    BaseThreadManager<?> manager;
    RunCallback<T> callback;
    long sleepTime;

    protected abstract T runImp();

    protected T interruptedImp() {
        return null;
    }

    public String getThreadName() {
        return getClass().getSimpleName();
    }

    @Override
    public void run() {
        String name = getThreadName();
        if (name != null) Thread.currentThread().setName(name);
        T result;
        EasyException error = null;
        try {
            if (sleepTime > 0) Thread.sleep(sleepTime);
            result = runImp();
        } catch (InterruptedException e) {
            result = interruptedImp();
            error = new EasyException(1, name + " interrupted");
        } catch (Exception e) {
            result = interruptedImp();
            error = new EasyException(2, name + " failed: " + e);
        }
        if (manager != null) manager.deliver(name, result, error, callback);
    }
}
