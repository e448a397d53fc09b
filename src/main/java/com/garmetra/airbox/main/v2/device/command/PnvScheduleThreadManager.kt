/*
 * Thread manager that runs tasks on a core-size scheduled pool and wraps each job in a CustomTask.
 * Logging is switched on at construction.
 */
package com.garmetra.airbox.main.v2.device.command

import com.garmetra.airbox.main.v2.handle.CustomTask
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadManager
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.ThreadExecutorFactory

import java.util.concurrent.ScheduledThreadPoolExecutor

class PnvScheduleThreadManager : BaseThreadManager<ScheduledThreadPoolExecutor>() {

    init {
        isLog = true
    }

    override fun createThreadPool(): ScheduledThreadPoolExecutor {
        // Tasks the pool rejects go to CustomScheduleRejectedExecutionHandler.
        return ThreadExecutorFactory.newCoreSizeScheduledThreadPool(CustomScheduleRejectedExecutionHandler())
    }

    override fun createBaseThreadTask(job: BaseRunnable<*>?): BaseThreadTask {
        return CustomTask(job)
    }
}
