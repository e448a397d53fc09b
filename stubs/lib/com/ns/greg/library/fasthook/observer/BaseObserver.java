/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.observer.BaseObserver: told of
 * every task result of the thread manager it is registered with, on the main thread.
 */
package com.ns.greg.library.fasthook.observer;

public interface BaseObserver<T> {
    void onCompleted(T data);

    void onError(T data);
}
