/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks is not taken, see
 * README): the finished result of a Play services call. Success listeners are called from the main looper, after
 * the caller has returned; a failed task calls none.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (successful) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
