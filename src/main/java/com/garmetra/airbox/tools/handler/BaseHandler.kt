package com.garmetra.airbox.tools.handler

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * A Handler (on the main looper unless another is given) that holds its owner weakly, so a
 * pending message does not keep a closed page alive.
 */
open class BaseHandler<T>(reference: T?, looper: Looper? = null) : Handler(looper ?: Looper.getMainLooper()) {

    private val reference = WeakReference(reference)

    /** The owner, or null once it is gone. */
    protected val weakReference: T?
        get() = reference.get()
}
