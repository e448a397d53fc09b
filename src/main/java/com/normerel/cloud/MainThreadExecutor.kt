package com.normerel.cloud

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs the SDK's reply callbacks on the main thread, as Retrofit does by itself on a device; the app's
 * listeners update views and LiveData from them.
 */
internal val mainThreadExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
