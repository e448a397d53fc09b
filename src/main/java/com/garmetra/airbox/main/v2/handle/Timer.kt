/*
 * Keeps one lazily created thread manager backed by ThreadExecutorFactory.newSingleThreadExecutor,
 * and wraps each job in a plain BaseThreadTask. Creation uses the same double-checked locking on a
 * volatile field as GreenHook. Unlike GreenHook, its pool gets no custom rejection handler and
 * release does not clear observers.
 */
package com.garmetra.airbox.main.v2.handle

import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadManager
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.ThreadExecutorFactory
import java.util.concurrent.ThreadPoolExecutor

/**
 * Singleton thread manager backed by a single-thread executor.
 */
class Timer private constructor() : BaseThreadManager<ThreadPoolExecutor>() {
    companion object {
        @Volatile
        private var mThreadManager: Timer? = null

        fun getInstance(): Timer {
            if (mThreadManager == null) {
                synchronized(Timer::class.java) {
                    if (mThreadManager == null) {
                        mThreadManager = Timer()
                    }
                }
            }
            return mThreadManager!!
        }

        /**
         * The field is nulled only after shutDownNowThreadPool returns; if that call throws, the
         * stack trace is printed and the old instance stays in place for later getInstance calls.
         */
        fun release() {
            try {
                if (mThreadManager != null) {
                    with(mThreadManager) {
                        this!!.shutDownNowThreadPool()
                        mThreadManager = null
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    init {
        this.log = false
    }

    override fun createThreadPool(): ThreadPoolExecutor {
        return ThreadExecutorFactory.newSingleThreadExecutor()
    }

    override fun createBaseThreadTask(job: BaseRunnable<*>?): BaseThreadTask {
        return BaseThreadTask(job)
    }
}
