/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.BaseThreadTask: the handle of one
 * job started by a BaseThreadManager.
 */
package com.ns.greg.library.fasthook;

public class BaseThreadTask {
    private final BaseRunnable<?> runnableObject;

    public BaseThreadTask(BaseRunnable<?> runnableObject) {
        this.runnableObject = runnableObject;
    }

    public BaseRunnable<?> getRunnableObject() {
        return runnableObject;
    }
}
