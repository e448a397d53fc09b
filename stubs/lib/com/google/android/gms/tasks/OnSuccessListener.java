/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (play-services-tasks is not
 * taken, see README): told the result of a Task that succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
