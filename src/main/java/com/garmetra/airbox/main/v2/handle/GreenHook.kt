/*
 * Lazily creates one shared thread manager whose pool comes from
 * ThreadExecutorFactory.newCoreSizeThreadPool, with refused jobs passed to
 * CustomRejectedExecutionHandler and every submitted job wrapped in a CustomTask. getInstance uses
 * double-checked locking on the class object over a volatile field, so racing first calls still
 * build one instance. release shuts the pool down, clears observers and nulls the field, so the
 * next getInstance builds a fresh manager with a new pool.
 */
package com.garmetra.airbox.main.v2.handle

import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadManager
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.ThreadExecutorFactory
import java.util.concurrent.ThreadPoolExecutor

/**
 * Singleton thread manager backed by a core-size thread pool.
 */
class GreenHook private constructor() : BaseThreadManager<ThreadPoolExecutor>() {
    companion object {
        /** Command type of FavoriteListFragment's list update (6: no other task uses it). */
        const val UPDATE_FAVORITE_LIST = 6

        @Volatile
        private var mThreadManager: GreenHook? = null

        /**
         * The first null check skips the lock once the instance exists; the second, inside the
         * lock, stops a thread that waited on the lock from building a second instance.
         */
        fun getInstance(): GreenHook {
            if (mThreadManager == null) {
                synchronized(GreenHook::class.java) {
                    if (mThreadManager == null) {
                        mThreadManager = GreenHook()
                    }
                }
            }
            return mThreadManager!!
        }

        fun release() {
            if (mThreadManager != null) {
                try {
                    with(mThreadManager) {
                        this!!.shutDownNowThreadPool()
                        clearAllObserver()
                    }
                } catch (e: Exception) {
                    mThreadManager!!.shutDownNowThreadPool()
                    mThreadManager!!.clearAllObserver()
                } finally {
                    // Nulling in finally means a later getInstance always starts over, even if
                    // shutdown or clearing threw.
                    mThreadManager = null
                }
            }
        }
    }

    init {
        // Logging from the base manager is turned off for every instance.
        this.log = false
    }

    override fun createThreadPool(): ThreadPoolExecutor {
        return ThreadExecutorFactory.newCoreSizeThreadPool(CustomRejectedExecutionHandler())
    }

    override fun createBaseThreadTask(job: BaseRunnable<*>?): BaseThreadTask {
        return CustomTask(job)
    }

}
